/*
 * Provides the shared base for the app's screens, combining tag-based fragment navigation, a
 * Google Play services connection and static map thumbnails. Every fragment is added to one
 * container and pushed on the back stack under its tag, so entry names double as lookup keys, and
 * a back-stack listener finishes the activity when the stack empties unless a deliberate clear is
 * under way. requestStaticMap answers from an LRU cache keyed by drive id or queues a MapRequest
 * for the StaticMapWorker thread, which draws on an offscreen lite-mode MapView. onStart and
 * onStop connect the client and register on the event bus; onDestroy stops the worker.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.collection.LruCache;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.util.CMTUncaughtExceptionHandler;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.squareup.otto.Subscribe;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Observer;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

abstract public class TabActivity extends AppModelActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "TabActivity";
    /**
     * LruCache counts entries by default (sizeOf returns 1), so this keeps the 20 most recently
     * used bitmaps whatever their byte size.
     */
    public static final int STATIC_MAP_CACHE_SIZE_ITEMS = 20;
    public static final int STATIC_MAP_PADDING_PX = 30;
    public static final int STATIC_MAP_LOAD_DELAY_MS = 500;

    // how long the static map thread waits for a snapshot
    public static final int STATIC_MAP_PROCESS_TIMEOUT_MS = 6000;
    /**
     * requestStaticMap re-posts itself at this interval until the hidden map exists, with no limit
     * on retries while the worker exists.
     */
    public static final int MAPVIEW_NOT_READY_RETRY_INTERVAL_MS = 2000;

    /**
     * Set from an intent extra in handleIntent, then consumed and reset to null by
     * showFirstFragment or onModelReady, so a warp happens at most once per intent.
     */
    public String mWarpToFragment = null;
    /**
     * When true, the warp target is opened with a bundle holding FBCONNECT=true instead of going
     * through tab selection.
     */
    public boolean showFBLoginDialog = false;
    public Model mModel;
    public Fragment mCurrentFragment;
    public boolean mIsBusRegistered = false;
    /**
     * True only between onResume and onPause; showFirstFragment and the fragment-adding
     * showFragment do nothing while it is false, so fragments are committed only while the
     * activity is resumed.
     */
    public boolean mIsForeground = false;
    public Handler mHandler;
    public Toolbar mToolbar;
    public UserManager mUserManager;
    public CharSequence mAppTitle;
    public CharSequence mFragmentTitle;
    public NotificationHelper mNotificationHelper;

    /**
     * Shared with popBackStack, which sets its clearing flag before emptying the stack.
     */
    public CmtOnBackStackChangedListener mBackstackListener = new CmtOnBackStackChangedListener();

    // Request code to use when launching the resolution activity
    public static final int GP_REQUEST_RESOLVE_ERROR = 1001;
    // Bundle key for the error code passed to the error dialog
    public static final String GP_DIALOG_ERROR = "dialog_error";
    // Bool to track whether the app is already resolving an error
    public boolean mGpResolvingError = false;
    /**
     * The last error dialog created by showErrorDialog; onConnected dismisses it once a connection
     * succeeds.
     */
    public ErrorDialogFragment mGpsDialogFragment;
    public GoogleApiClient mGpClient;
    /**
     * Starts as CONNECTING and is changed only by the three connection callbacks.
     */
    public GooglePlayServicesState mGooglePlayServicesState = GooglePlayServicesState.CONNECTING;

    // static map-related fields
    public GoogleMap mHiddenMapForStatic = null;
    /**
     * Never attached to a layout; onCreate measures and lays it out by hand so it has a size to
     * render into.
     */
    public MapView mMapView = null;

    /**
     * Unbounded, so put never waits for space; the worker thread is its only consumer.
     */
    public LinkedBlockingQueue<MapRequest> mStaticMapQueue = new LinkedBlockingQueue<>();
    public LruCache<String, Bitmap> mCache = new LruCache<>(STATIC_MAP_CACHE_SIZE_ITEMS);
    /**
     * Null before onCreate and after onDestroy; requestStaticMap drops requests while it is null.
     */
    public Thread mStaticMapThread = null;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptor installed by setAppFont apply to
        // views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        CLog.i(TAG, null, "PHONE_ONLY onConnectionFailed result=" + result.toString(), null);
        // Recorded before the early return, so the state reflects every failure even when no
        // dialog or resolution follows.
        mGooglePlayServicesState = GooglePlayServicesState.FAILED;
        // Only onDialogDismissed and onActivityResult clear this flag. A failure that arrives
        // while it is set only records the FAILED state.
        if (mGpResolvingError) return;    // Already attempting to resolve an error.

        // A resolvable failure starts the system resolution flow; its outcome arrives in
        // onActivityResult under GP_REQUEST_RESOLVE_ERROR, which clears the flag and may
        // reconnect.
        if (result.hasResolution()) {
            try {
                mGpResolvingError = true;

                if (result.hasResolution()) {
                    result.startResolutionForResult(this, GP_REQUEST_RESOLVE_ERROR);
                }
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGpClient.connect();
            }
        } else {
            // Without a resolution the error dialog is shown and the flag set, so further failures
            // don't stack dialogs until the dialog's dismissal reaches onDialogDismissed over the
            // bus.
            showErrorDialog(result.getErrorCode());
            mGpResolvingError = true;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        CLog.d(TAG, "PHONE_ONLY onConnected");
        // Closes the error dialog if one was shown, since a working connection means the reported
        // problem is gone.
        if (mGpsDialogFragment!=null) mGpsDialogFragment.dismiss();
        mGooglePlayServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        CLog.d(TAG, "PHONE_ONLY onConnectionSuspended");
        mGooglePlayServicesState = GooglePlayServicesState.SUSPENDED;
    }

    /**
     * The error code travels in the fragment's arguments, so the dialog can be rebuilt from them
     * if the fragment is recreated.
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        mGpsDialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(GP_DIALOG_ERROR, errorCode);
        mGpsDialogFragment.setArguments(args);
        mGpsDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    @Subscribe
    public void onDialogDismissed(ErrorDialogFragment dialog) {
        // Receives the fragment that ErrorDialogFragment.onDismiss posts on the bus; delivered
        // only while the activity is registered, between onStart and onStop.
        mGpResolvingError = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GP_REQUEST_RESOLVE_ERROR) {
            mGpResolvingError = false;
            // Reconnects only after a successful resolution and only when the client is neither
            // connecting nor connected, so a connect already started in onStart is not repeated.
            if (resultCode == RESULT_OK && mGpClient != null && !mGpClient.isConnecting() && !mGpClient.isConnected()) {
                mGpClient.connect();
            }
        }
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The public no-argument constructor lets the fragment manager recreate the dialog; the
         * error code comes back through the arguments.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(GP_DIALOG_ERROR);
            // Passing GP_REQUEST_RESOLVE_ERROR routes any activity the dialog launches back to
            // onActivityResult under the same code as a direct resolution.
            return GoogleApiAvailability.getInstance().getErrorDialog((Activity) getActivity(), errorCode, GP_REQUEST_RESOLVE_ERROR,
                    (DialogInterface.OnCancelListener) null);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Reports dismissal through the bus instead of a direct call;
            // TabActivity.onDialogDismissed is the subscriber that clears the resolving flag.
            BusProvider.bus.post(this);
        }
    }

    /*
    ** Shows the first fragment when the back stack is empty
     */
    public void onModelReady() {
        // With an empty back stack the first screen is built from scratch; otherwise a pending
        // warp is shown on top of the existing stack, but only for an authenticated user whose
        // TabFragment is already in place.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        CLog.v(TAG, "onModelReady backStackCount=" + backStackCount);
        if (backStackCount == 0) {
            showFirstFragment();
        } else if (mWarpToFragment != null && mModel.isAuthenticated()
                && getSupportFragmentManager().findFragmentByTag("TabFragment") != null) {
            Bundle bundle = null;
            if (showFBLoginDialog) {
                bundle = new Bundle();
                bundle.putBoolean("FBCONNECT", true);
            }
            // Goes through showFragment, which pops back to the tag if it is already on the stack
            // rather than adding a second copy.
            showFragment(mWarpToFragment, bundle);
            mWarpToFragment = null;
        }
    }

    /**
     * Picks the root screen: WelcomeFragment for an unauthenticated user, the warp target if one
     * is pending, or else TabFragment.
     */
    public void showFirstFragment() {
        CLog.v(TAG, "showFirstFragment");

        // Both guards return before touching mWarpToFragment, so a pending warp survives until the
        // next onResume.
        if (!mIsForeground) {
            CLog.w(TAG, "showFirstFragment but not foreground", null);
            return;
        }

        if (isFinishing()) {
            CLog.w(TAG, "showFirstFragment but isFinishing", null);
            return;
        }

        if (mModel.isAuthenticated() ==false) {
            CLog.w(TAG, "onResume userID is null", null);
            showFragment("WelcomeFragment");
        } else if (mWarpToFragment != null) {
            CLog.v(TAG, "warping to fragment " + mWarpToFragment);
            if (showFBLoginDialog) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("FBCONNECT", true);
                showFragment(mWarpToFragment, bundle);
            } else {
                // A warp target that is one of the tabs opens TabFragment on that tab; for
                // example, if R.array.tab_fragment_tags held [A, B, C], a warp to "B" gives
                // TAB_INDEX_TO_SHOW=1. Any other target is pushed on top of a fresh TabFragment.
                int tabIndex = getTabChildIndex(mWarpToFragment);
                if (tabIndex >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("TAB_INDEX_TO_SHOW", tabIndex);
                    showFragment("TabFragment", bundle);
                } else {
                    showFragment("TabFragment");
                    showFragment(mWarpToFragment);
                }
            }
            // Cleared so a later onResume or onModelReady does not warp again.
            mWarpToFragment = null;
        } else {
            showFragment("TabFragment");
        }
    }

    public void showFragment(String tag) {
        Bundle bundle = null;
        showFragment(tag, bundle);
    }

    // If bundle is specified, set it on the fragment
    public void showFragment(String tag, Bundle bundle) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing", null);
            return;
        }
        // Four routes, in order: a TARGET_VIEW_ tag goes to the subclass's showTargetView; a tag
        // already on the back stack is popped to; a tab child is selected inside TabFragment;
        // anything else is built by getNewFragment and pushed. The bundle is applied only on the
        // last route.
        if (tag.startsWith("TARGET_VIEW_")) {
            // is it just a view popup then?
            showTargetView(tag);
            CLog.v(TAG, "showed target view for tag " + tag);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // check we're not already in the fragment backstack
            int backStackCount = fm.getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                String entryTag = entry.getName();
                CLog.d(TAG, "entry=" + entryTag);
                if (tag.equals(entryTag)) {
                    // Flag 0 pops only the entries above the named one, so the existing fragment
                    // becomes current again without being rebuilt.
                    fm.popBackStack(tag,0);
                    CLog.v(TAG, "popping to " + tag);
                    return;
                }
            }
            int tabIndex = getTabChildIndex(tag);
            if (tabIndex >= 0) {
                // TabFragment may still be in a pending commit (showFirstFragment in the same onResume)
                fm.executePendingTransactions();
                // Relies on a fragment tagged TabFragment having been added; the cast assumes it
                // is a TabFragment.
                TabFragment frag = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
                // If other fragments cover TabFragment, the stack is popped back to it before the
                // tab is switched.
                if (!frag.isVisible()) {
                    // I was not visible => pop to me
                    fm.popBackStack("TabFragment", 0);
                }
                frag.selectTab(tabIndex);
            } else {
                CLog.v(TAG, "showFragment backStackCount=" + backStackCount + " tag=" + tag);
                Fragment frag = getNewFragment(tag);
                if (bundle != null) {
                    CLog.v(TAG, "Adding bundle to " + tag);
                    frag.setArguments(bundle);
                }
                showFragment(tag, frag);
            }
        }
    }

    /**
     * Adds and never replaces: each fragment goes into R.id.container and onto the back stack
     * under its own tag, which the back-stack name lookups in showFragment and onBackPressed
     * depend on.
     */
    public void showFragment(String tag, Fragment frag) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing", null);
            return;
        }
        if (!mIsForeground) {
            CLog.v(TAG, "showFragment - app not visible");
            return;
        }

        // A null fragment is only logged and nothing is committed.
        if (frag == null) {
            CLog.e(TAG, "showFragment cannot show null fragment");
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only logged; the transaction below is still attempted.
        if (findViewById(R.id.container) == null) {
            CLog.e(TAG, "Container is null.");
        }
        // The two root screens start a fresh stack: everything on it is popped first, with the
        // listener told it is a clear so the activity does not finish when the count reaches zero.
        if (tag.equals("TabFragment") || tag.equals("WelcomeFragment")) {
            int backstackcount = fragmentManager.getBackStackEntryCount();
            if (backstackcount > 0) {
                popBackStack(true);
            }
        }

        transaction.add(R.id.container, frag, tag);

        transaction.addToBackStack(tag);

        // Commit the transaction
        transaction.commit();
        // Recorded right after commit, which runs asynchronously, so this can name a fragment that
        // is not yet attached.
        mCurrentFragment = frag;
        CLog.v(TAG, "showFragment " + tag);
    }

    /**
     * With clearing, a null name and flag 1 (POP_BACK_STACK_INCLUSIVE) pop every entry; the
     * listener flag is set first because it is read when the count reaches zero. Without clearing,
     * only the top entry is popped.
     */
    public void popBackStack(boolean clearing) {
        FragmentManager fm = getSupportFragmentManager();
        if (clearing) {
            mBackstackListener.setClearing(true);
            fm.popBackStack((String) null,1);
        } else {
            fm.popBackStack();
        }
    }

    abstract public boolean showTargetView(String view);

    abstract public Fragment getNewFragment(String tag);

    /**
     * Returns the tag's position in R.array.tab_fragment_tags by a linear scan compared with
     * equals, or -1 when the tag is absent.
     */
    private int getTabChildIndex(String tag)
    {
        String[] tabs = getResources().getStringArray(R.array.tab_fragment_tags);
        for (int i=0;i<tabs.length;i++) {
            if (tabs[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Acts only when a view has focus; otherwise there is no window token to hide the keyboard
        // from.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        CLog.v(TAG, "onBackPressed count=" + backStackCount);
        // With one entry left, a root screen finishes the activity rather than popping to an empty
        // container; a single entry with any other tag leaves the press unhandled.
        if (backStackCount == 1) {
            // leaving one of the root screens closes the app
            String entryTag = getSupportFragmentManager().getBackStackEntryAt(0).getName();
            if (entryTag.equals("TabFragment") || entryTag.equals("WelcomeFragment")
                    || entryTag.equals("TrialExpiredFragment")) {
                finish();
            }
        } else {
            // With zero or several entries the press goes to the dispatcher.
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CMTUncaughtExceptionHandler.install();

        // Sp and AppPrefs are set up with this context here; later calls such as AppPrefs.get() in
        // showHuaweiAlert use the no-argument form and depend on this having run.
        Sp.get(this);
        AppPrefs.get(this);
        mUserManager = UserManager.get(this);
        setContentView(R.layout.activity_tab);

        final GoogleMapOptions opts = new GoogleMapOptions();
        opts.compassEnabled(false);
        opts.mapToolbarEnabled(false);
        // Lite mode renders the map as a static image; compass and map toolbar are turned off so
        // they stay out of the thumbnails.
        opts.liteMode(true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Created on the main thread here, so it posts to the main looper; StaticMapWorker uses it
        // to reach the map and to deliver results.
        mHandler = new Handler();
        mFragmentTitle = mAppTitle = getTitle();
        mModel = getModel();

        Intent intent = getIntent();
        if (intent != null) {
            CLog.d(TAG, "onCreate: has intent, data=" + intent.getDataString());
            // Runs before onResume, so a warp target from the launching intent is in place when
            // showFirstFragment first runs.
            handleIntent(intent);
        } else {
            CLog.d(TAG, "onCreate: null intent");
        }

        mNotificationHelper = getNotificationHelper(this);

        // Build the Google API client with the location API and this activity as its listener
        mGpClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // Get notified whenever backstack count changes to deal with the case in which we're closing
        // the app but remain in the app because of back navigation.
        FragmentManager fm = getSupportFragmentManager();
        // Lets mBackstackListener finish the activity when back navigation empties the stack.
        fm.addOnBackStackChangedListener(mBackstackListener);

        showHuaweiAlert();

        GroupManager.create(mModel, this);

        // Started before the MapView exists; requests arriving before the map has loaded are
        // retried by requestStaticMap rather than queued.
        startStaticMapThread();
        mMapView = new MapView(this, opts);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The MapView is never added to a layout, so it is measured and laid out by hand
                // at full screen width by the thumbnail height dimension, for example 1080 by 300
                // px if those are the values.
                Display display = getWindowManager().getDefaultDisplay();

                // measure the map
                Point size = new Point();
                display.getSize(size);
                int mapViewWidth = size.x;
                int height = getResources().getDimensionPixelSize(R.dimen.static_map_thumbnail_height);
                mMapView.measure(View.MeasureSpec.makeMeasureSpec(mapViewWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                mMapView.layout(0, 0, mapViewWidth, height);


                // mHiddenMapForStatic is published only once the map's first load completes, so
                // the worker never draws on a map that has not loaded yet.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mHiddenMapForStatic = googleMap;
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "onDestroy");
        // Interrupting the worker ends its loop; nulling the field also stops any requestStaticMap
        // retries that are still posted.
        mGpClient = null;
        mCurrentFragment = null;
        if (mStaticMapThread != null) {
            mStaticMapThread.interrupt();
            mStaticMapThread = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        CLog.d(TAG, "onNewIntent: intent = " + intent.getDataString());

        CLog.d(TAG, "Intent received from custom URL scheme");
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        // The MAIN action is only logged; only the two extras below change state.
        if (intent.getAction() != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            CLog.v(TAG,"handleIntent MAIN action");
        }
        // Each extra overwrites its field only when present, so an intent without it leaves an
        // earlier value in place.
        if (intent.hasExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION")) {
            mWarpToFragment = intent.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION");
            CLog.v(TAG, "set warpToFragment=" + mWarpToFragment);
        }
        if (intent.hasExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG")) {
            showFBLoginDialog = intent.getBooleanExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", false);
        }
    }

    /**
     * Splits the asset name at the last slash and lists that folder; for example, "fonts/main.ttf"
     * lists "fonts" and looks for "main.ttf", while a name without a slash is looked up in the
     * assets root. A listing failure returns false.
     */
    public boolean hasAsset(String asset) {
        try {
            String filename = asset;
            String path = "";
            if (asset.contains("/")) {
                int pos = asset.lastIndexOf("/");
                filename = asset.substring(pos + 1);
                path = asset.substring(0, pos);
            }

            return Arrays.asList(getResources().getAssets().list(path)).contains(filename);
        } catch (IOException e) {
            CLog.e(TAG, "Could not open assets folder");
        }

        return false;
    }

    /** Sets the default font if the given asset exists. */
    public void setAppFont(String fontName) {
        if (hasAsset(fontName)) {
            ViewPump.Builder builder = ViewPump.builder();
            builder.addInterceptor(new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                            .setDefaultFontPath(fontName)
                            .build()));
            ViewPump calligraphy = builder.build();
            // ViewPump.init sets a process-wide instance, so the font applies to views inflated
            // after this call through contexts wrapped as in attachBaseContext.
            ViewPump.init(calligraphy);
        } else {
            CLog.w(TAG, "'" + fontName + "' not found in assets folder, using default font", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before onModelReady because showFirstFragment and showFragment refuse to work while
        // the activity is not in the foreground.
        mIsForeground = true;

        getWindow().setBackgroundDrawableResource(R.color.screen_background);

        // Runs on every resume; this is where an empty back stack gets its first screen and where
        // a warp set by onNewIntent takes effect.
        onModelReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        mIsForeground = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        CLog.v(TAG, "onStart");
        // Skipped in a fake environment; onStop skips disconnect under the same test, so connect
        // and disconnect stay paired.
        if (!Device.isFakeEnvironment) {
            mGpClient.connect();
        }
        // The flag keeps register and unregister paired across repeated start and stop cycles.
        if (!mIsBusRegistered) {
            BusProvider.bus.register(this);
            mIsBusRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop");
        if (mIsBusRegistered) {
            BusProvider.bus.unregister(this);
            mIsBusRegistered = false;
        }
        if (!Device.isFakeEnvironment) {
            mGpClient.disconnect();
        }
    }

    /**
     * Cache hits are answered at once on the calling thread with onNext then onComplete, without
     * the worker; a hit with no observer is treated as a miss. Synchronized together with the two
     * wrapper overloads, which build a MapRequest and call this one.
     */
    synchronized public void requestStaticMap(final MapRequest request) {
        Bitmap cachedImage = getCachedImage(request.getDriveId());
        if (cachedImage != null && request.getResultObserver()!=null) {
            request.getResultObserver().onNext(cachedImage);
            request.getResultObserver().onComplete();
        } else {
            // retry later while the hidden map is not ready; stop once the worker thread is gone
            if (mHiddenMapForStatic == null || mStaticMapThread == null) {
                if (mStaticMapThread == null) {
                    return;
                }
                // Retries every MAPVIEW_NOT_READY_RETRY_INTERVAL_MS; for example, if the hidden
                // map loads 5000 ms after the request, the attempts at 2000 and 4000 ms re-post
                // and the one at 6000 ms queues it. Each retry checks the cache again.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStaticMap(request);
                    }
                }, MAPVIEW_NOT_READY_RETRY_INTERVAL_MS);
                return;
            }

            try {
                // The queue is unbounded, so put does not wait; an interrupt is printed and the
                // request is dropped.
                mStaticMapQueue.put(request);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The worker calls these on its own thread, getWaypoints included, so an implementation may
     * read storage there.
     */
    interface MapRequest {
        String getDriveId();
        DateTimePosition getStart();
        DateTimePosition getEnd();
        List<LatLng> getWaypoints();
        Observer<Bitmap> getResultObserver();
        String getTag();
        @Override
        String toString();
    }

    /**
     * Finishes the activity whenever the back stack becomes empty, except once after
     * setClearing(true); the first empty notification consumes the flag, so a clear followed by an
     * add does not close the app.
     */
    class CmtOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
        public boolean isClearing = false;

        public CmtOnBackStackChangedListener() {
        }

        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            if (fm!=null && fm.getBackStackEntryCount()==0) {
                if (isClearing) {
                    isClearing = false;
                } else {
                    finish();
                }
            }
        }

        public void setClearing(boolean clearing) {
            isClearing = clearing;
        }
    }

    /**
     * Builds a request over a trip summary; its waypoints come from the scored drive when
     * MapDataReader has one and otherwise from the pending drive, read each time the worker asks.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String tag, final ProcessedTripSummary tripSummary) {
        MapRequest request = new MapRequest() {
            @Override
            public String getDriveId() {
                return tripSummary.driveId;
            }

            @Override
            public DateTimePosition getStart() {
                return tripSummary.start;
            }

            @Override
            public DateTimePosition getEnd() {
                return tripSummary.end;
            }

            @Override
            public List<LatLng> getWaypoints() {
                MapDataReader reader = new MapDataReader(TabActivity.this);
                MapScoredTrip trip = reader.getScoredDrive(tripSummary.driveId);
                if (trip != null) {
                    return trip.points;
                }

                return reader.getPendingDrive(tripSummary.driveId).points;
            }

            @Override
            public Observer<Bitmap> getResultObserver() {
                return resultHandler;
            }

            @Override
            public String getTag() {
                return tag;
            }
        };
        requestStaticMap(request);
    }

    /**
     * Builds a request over a group Drive, taking id, endpoints and waypoints straight from it.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String tag, final Drive drive) {
        MapRequest request = new MapRequest() {
            @Override
            public String getDriveId() {
                return drive.id;
            }

            @Override
            public DateTimePosition getStart() {
                return drive.start;
            }

            @Override
            public DateTimePosition getEnd() {
                return drive.end;
            }

            @Override
            public List<LatLng> getWaypoints() {
                return drive.getWaypoints();
            }

            @Override
            public Observer<Bitmap> getResultObserver() {
                return resultHandler;
            }

            @Override
            public String getTag() {
                return tag;
            }
        };
        requestStaticMap(request);
    }

    /**
     * Main-thread handler created in onCreate; null before that.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public void setAppTitle(CharSequence mAppTitle) {
        this.mAppTitle = mAppTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    public void showDialog(CharSequence title, int message_id, boolean cancelable) {
        showDialog(title, getText(message_id), cancelable, false);
    }

    public void showDialog(CharSequence title, int message_id, boolean cancelable, boolean onBackPressedOnClick) {
        showDialog(title, getText(message_id), cancelable, onBackPressedOnClick);
    }

    /**
     * A title id of zero or less means no title; the message id is always resolved.
     */
    public void showDialog(int title_id, int message_id, boolean cancelable) {
        CharSequence text = null;
        if (title_id > 0) {
            text = getText(title_id);
        }
        showDialog(text, message_id, cancelable, false);
    }

    public void showDialog(int title_id, int message_id, boolean cancelable, boolean onBackPressedOnClick) {
        CharSequence text = null;
        if (title_id > 0) {
            text = getText(title_id);
        }
        showDialog(text, message_id, cancelable, onBackPressedOnClick);
    }

    /**
     * cancelable only controls closing by a touch outside; the OK button always closes the dialog
     * and, with onBackPressedOnClick, also runs onBackPressed.
     */
    public void showDialog(CharSequence title, CharSequence message, boolean cancelable, final boolean onBackPressedOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (onBackPressedOnClick) {
                            onBackPressed();
                        }
                    }
                });
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(cancelable);
        dlg.show();
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * Launches the vendor's protected-apps screen through a shell am start for the current user
     * serial; failure to start the process is ignored.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the user serial by reflection on Process.myUserHandle and the user service's
     * getSerialNumberForUser, and returns an empty string if the service is missing, a call fails
     * or the result is null.
     */
    private String getUserSerial() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) { }
        return "";
    }

    /**
     * Shown on every creation until the box is checked, since the checkbox writes
     * SKIP_PROTECTED_APP_MESSAGE as it changes. Where no activity resolves the vendor intent the
     * flag is set to true, so the check is not repeated.
     */
    private void showHuaweiAlert() {

        if (!AppPrefs.get().getBoolean("SKIP_PROTECTED_APP_MESSAGE", false)) {

            final SharedPreferences.Editor editor = AppPrefs.get().edit();
            final Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent)) {
                View alertView = View.inflate(this, R.layout.checkbox, null);
                CheckBox cb = (CheckBox) alertView.findViewById(R.id.checkbox);
                cb.setText(R.string.huawei_prompt_checkbox_text);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton cb, boolean checked) {
                        editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", checked);
                        editor.apply();
                    }
                });

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.huawei_protected_apps)
                        .setMessage(String.format(getString(R.string.huawei_protected_required), getString(R.string.app_name)))
                        .setView(alertView)
                        .setPositiveButton(getString(R.string.protected_apps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                huaweiProtectedApps();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", true);
                editor.apply();
            }
        }
    }

    public void share(String text, String title, String subject) {
        share(text, title, subject, takeActivityScreenshot());
    }

    public void share(String text, String title, String subject, View view) {
        // A null view falls back to a screenshot of the whole activity.
        share(text, title, subject, view == null ? takeActivityScreenshot() : takeViewScreenshot(view));
    }

    public void shareWithNoScreenshot(String title, String text) {
        // Text only, through the system chooser; no image or subject is attached.
        Intent share = new Intent();
        share.setType("text/plain");
        share.setAction(Intent.ACTION_SEND);

        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, title));
    }

    public Bitmap takeActivityScreenshot() {
        View v;
        // Root view access failure
        try {
            // Takes the root of the whole window, so the capture includes the toolbar; null is
            // returned if the content view is missing.
            v = this.findViewById(android.R.id.content).getRootView();
        } catch (NullPointerException ex) {
            CLog.e(TAG, "Failed to capture screenshot: " + ex.toString());
            return null;
        }
        return takeViewScreenshot(v);
    }

    public void setDisplayHomeAsUpEnabled(boolean enable) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    public void toast(String TAG, @SuppressWarnings("SameParameterValue") String msg, @SuppressWarnings("SameParameterValue") int lengthShort) {
        CLog.i(TAG, null, "toast: " + msg, null);
        Toast.makeText(this, msg, lengthShort).show();
    }

    public CharSequence getAppTitle() {
        return mAppTitle;
    }

    public CharSequence getFragmentTitle() {
        return mFragmentTitle;
    }

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    public void onPageSelected(int position, int itemId) {}

    public abstract NotificationHelper getNotificationHelper(Context context);

    /**
     * True when at least one activity can handle the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Any previous worker is interrupted so only one consumes the queue; daemon status keeps it
     * from holding the process open.
     */
    private Thread startStaticMapThread() {
        if (mStaticMapThread != null) {
            mStaticMapThread.interrupt();
        }

        mStaticMapThread = new StaticMapWorker(this);
        mStaticMapThread.setDaemon(true);
        mStaticMapThread.start();
        return mStaticMapThread;
    }

    /**
     * Null on a miss; a hit marks the entry as recently used in the LRU order.
     */
    public Bitmap getCachedImage(String driveId) {
        return mCache.get(driveId);
    }

    /**
     * Drops every cached thumbnail, so later requests go through the worker again.
     */
    public void clearImageCache() {
        mCache.evictAll();
    }

    /**
     * Values assigned by onConnected, onConnectionSuspended and onConnectionFailed.
     */
    enum GooglePlayServicesState {
        CONNECTING,
        CONNECTED,
        SUSPENDED,
        FAILED
    }
}
