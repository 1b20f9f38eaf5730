/*
 * Base class for the app's screen fragments: it pulls the host activity's model, configuration,
 * analytics logger, marketing and user managers once the activity exists, inflates the layout
 * named by mLayoutResId, and on resume sets the action bar title, up arrow and current fragment.
 * RxJava subscriptions made through its helpers go into a set that is disposed when the view is
 * destroyed, while banner visibility timers live in a composite that is cleared on pause. It
 * registers with the event bus in onResume and unregisters in onPause. It also decides when to
 * show first-drive, first-drive-reward and first-reward-to-redeem dialogs, keeping their flags in
 * shared preferences, and places one engagement banner at a time into a container.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.FirstDriveRewardConfig;
import com.talvario.drivewell.managers.models.EngagementBannerConfiguration;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.BannerUtils;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.drivewell.widgets.ProfileCard;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.Model;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.util.Sp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Abstract so each screen supplies its own layout and title; mActivity and the fields taken from
 * it stay null until onActivityCreated runs, so helpers that use them only work after that point.
 */
public abstract class DwFragment extends Fragment  {
    /**
     * Set by casting getActivity in onActivityCreated, so the host activity must be a DwApp or the
     * cast throws ClassCastException.
     */
    public DwApp mActivity;

    public Model mModel;
    public Configuration mConfig;

    public boolean mShowMenuManualRecord = false;
    public boolean mShowMenuEditTrips = false;
    /**
     * Zero means no title: setFragmentTitle(int) ignores it and isRootFragment treats such a
     * fragment as a root screen.
     */
    public int mTitleResId = 0;
    public CharSequence mTitle = "";
    /**
     * Instance field rather than a constant, so a subclass can assign its own log tag.
     */
    public String TAG = "DwFragment";

    /**
     * Prefix of the per-user preference key; the profile's shortUserId is appended, so each user
     * gets a separate flag.
     */
    public static final String PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG = "PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG";
    public static final String FIRST_DRIVE_REWARD = "FIRST_DRIVE_REWARD";
    public static final String FIRST_REWARD_TO_REDEEM = "FIRST_REWARD_TO_REDEEM";

    /**
     * Keeps bus registration balanced: onResume registers only while this is false, and onPause
     * unregisters only while it is true.
     */
    public boolean mIsBusRegistered = false;

    // support coach marks
    public String mCoachMarkTag = null;

    /**
     * The fragment's view created from initialization
     */
    public View mFragmentView;

    /**
     * Layout inflated by onCreateView; a subclass must assign it before the view is created.
     */
    public int mLayoutResId;

    /**
     * Subscriptions tied to the view's lifetime, filled by addScreenDisposable, subscribeToConfig
     * and requestRewardBalance, and disposed and emptied in onDestroyView.
     */
    public HashSet<Disposable> mDisposableMap = new HashSet<>();
    /**
     * Composited icons built by getCenteredIcon, keyed by drawable resource id, so each resource
     * is decoded and drawn once per fragment instance.
     */
    public Map<Integer, Bitmap> mIconCache = new HashMap<>();

    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";

    public AppAnalyticsLogger analyticsLogger;

    public MarketingMaterialsManager mMarketing;
    public UserManager mUserManager;

    /**
     * Titles of screens treated as root screens; filled on the first call to
     * initializeRootFragmentTitles and read by isRootFragment.
     */
    public HashSet<String> sRootFragmentTitles = null;

    // Engagement banner
    public EngagementBannerConfiguration currentBannerConfig;
    public ViewGroup currentBannerViewGroup;
    /**
     * Holds the pending banner visibility timer; clear() disposes it but keeps the composite
     * usable, so showBanner can add a new timer after onPause.
     */
    public CompositeDisposable bannerCompositeDisposable = new CompositeDisposable();
    /**
     * Starts at 2; setNumPermissionScreens raises it to 3 when the battery optimization screen
     * applies.
     */
    public int mNumPermissionScreens = 2;

    /**
     * Result selector for the flatMap in observeBannerVisibility: it drops the timer's Long tick
     * and returns the original view, so the subscriber receives the banner view once the delay
     * ends.
     */
    public static View identityView(View v, Long l) {
        return v;
    }

    /**
     * Runs its body only while the set is null, so later calls do nothing; the set then holds the
     * app name, welcome and dashboard titles plus every entry of the tab_titles array.
     */
    private void initializeRootFragmentTitles(Context context) {
        if (sRootFragmentTitles == null) {
            sRootFragmentTitles = new HashSet<>();
            sRootFragmentTitles.add(context.getString(R.string.app_name));
            sRootFragmentTitles.add(context.getString(R.string.menu_welcome));
            sRootFragmentTitles.add(context.getString(R.string.menu_dashboard));

            for (String tabTitle : context.getResources().getStringArray(R.array.tab_titles)) {
                sRootFragmentTitles.add(tabTitle);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mActivity must be assigned first because every following line reads from it; the
        // configuration comes from the model, so the model is fetched before it.
        mActivity = (DwApp)getActivity();
        mModel = mActivity.getModel();
        mConfig = mModel.getConfiguration();
        analyticsLogger = mActivity.getAnalyticsLogger();

        initializeRootFragmentTitles(mActivity);

        mMarketing = MarketingMaterialsManager.get(mActivity);

        mUserManager = UserManager.get(mActivity);

        // Done here because the battery optimization check needs the activity that has just been
        // assigned.
        setNumPermissionScreens();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes every live subscription so no callback reaches a destroyed view, then empties
        // the set so a later view does not carry old subscriptions.
        for (Disposable disposable : mDisposableMap) {
            if(!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        mDisposableMap.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment would not receive onCreateOptionsMenu or onPrepareOptionsMenu.
        setHasOptionsMenu(true);
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    public void loadRuntimeConfiguration() {
        // does nothing with RuntimeConfig in this class
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.v(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(mLayoutResId, container, false);

        return mFragmentView;
    }

    public void setFragmentTitle(int title) {
        // A zero id is skipped, so the action bar keeps whatever title it already shows.
        if (title != 0) {
            mActivity.setActionBarTitle(getString(title));
        }
    }

    public void setFragmentTitle(String title) {
        mActivity.setActionBarTitle(title);
    }

    public void resetTitle() {
        setFragmentTitle(mTitleResId);
    }

    /**
     * A non-zero title id is resolved to its string and looked up in the root titles; for example,
     * a fragment whose title is the dashboard string counts as root. The set is built in
     * onActivityCreated, so this is meant to run after that.
     */
    public boolean isRootFragment() {

        if (mTitleResId == 0) {
            return true;
        }

        return sRootFragmentTitles.contains(getString(mTitleResId));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Root screens hide the up arrow and make the fragment tagged "TabFragment" current, if
        // one exists; other screens show their own title, become current themselves and show the
        // up arrow.
        if (isRootFragment()) {
            mActivity.setDisplayHomeAsUpEnabled(false);
            DwFragment fragment = (DwFragment) getFragmentManager().findFragmentByTag("TabFragment");
            if(fragment != null) {
                mActivity.setCurrentFragment(fragment);
            }
        } else {
            setFragmentTitle(mTitleResId);
            mActivity.setCurrentFragment(this);
            mActivity.setDisplayHomeAsUpEnabled(true);
        }

        // Paired with the unregister in onPause, so the fragment only receives bus events while
        // resumed.
        if (!mIsBusRegistered) {
            BusProvider.INSTANCE.register(this);
            mIsBusRegistered = true;
            CLog.d(TAG, "DwFragment bus registered");
        }

        // The profile card is requested with this fragment's tag only when the branding feature is
        // on.
        if (ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            mActivity.showProfileCard(getTag());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mIsBusRegistered) {
            BusProvider.INSTANCE.unregister(this);
            mIsBusRegistered = false;
        }

        // The banner is taken down and its timer cancelled on pause; the next showBanner call
        // builds them again.
        removeCurrentBanner();
        bannerCompositeDisposable.clear();
    }

    /**
     * Ties the subscription to the view, so onDestroyView disposes it.
     */
    public void addScreenDisposable(Disposable disposable) {
        mDisposableMap.add(disposable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           final int[] grantResults) {

        // Only request code 200 is handled, and only the first result is read; an empty result
        // array, as when the request is interrupted, sends nothing. The intent goes through
        // LocalBroadcastManager, so only receivers inside this app get it.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
                Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        }
    }

    /**
     * Default for onSyncClick; it only logs, and screens that support sync override it.
     */
    public void userRequestedSync() {
        CLog.v(TAG, "userRequestedSync not implemented");
    }

    public void putSharedPreference(String key, boolean value, String traceTag) {
        mActivity.putSharedPreference(key, value, traceTag);
    }

    public void hideSoftKeyboard() {
        mActivity.hideSoftKeyboard();
    }

    /**
     * This is called when the Help option is selected from a menu.
     * Logs whether a coach mark tag is set.
     */
    public void onHelpClick() {
        // if null, called help when we are not expecting it
        if (mCoachMarkTag != null){
            // Both branches only log a warning; no coach mark is shown by this method.
            CLog.w(TAG, "Shoud show coach mark tag", null);
        } else {
            CLog.w(TAG, "Help shown with null coach mark tag", null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Icons are tinted only when branding is on and the activity has a profile card: white
        // over a dark card background, app black otherwise, so icons stay visible on either.
        if (!ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            return;
        }

        ProfileCard profileCard = mActivity.getProfileCard();
        if (profileCard == null) {
            return;
        }
        int drawableColor = profileCard.isDarkBackground() ? R.color.white : R.color.app_black;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem != null && menuItem.getIcon() != null) {
                menuItem.getIcon().setTint(ContextCompat.getColor(getContext(), drawableColor));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        // Removes items already in the menu, so a subclass that calls super first inflates its own
        // items into an empty menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Returning false reports the item as not handled here, so normal menu processing
        // continues.
        return false;

    }

    @Override
    public void onDestroyOptionsMenu() {
    }

    /**
     * Perform specific operation when the back button is swiped.
     * @return true if this does perform some action, false otherwise
     */
    public boolean onBackPressed(){
        return false;
    }

    public void onSyncClick() {
        userRequestedSync();
    }

    public void toast(String tag, String text, int duration) {
        // The text is logged even when the toast cannot be shown; the isAdded check stops the
        // toast when getActivity would return null.
        CLog.i(tag, null, "toast: " + text, null);
        if (!isAdded()) {
            CLog.w(TAG, "toast: no activity", null);
            return;
        }
        Toast.makeText(getActivity(), text, duration).show();
    }

    public void toast(String text, int resId, int duration) {
        // The first argument is passed on as the log tag; the toast message comes from the string
        // resource.
        toast(text, getString(resId), duration);
    }

    /**
     * Shows a popup dialog using the welcome dialog layout.
     * @param updatedHeaderMessage header message
     * @param updatedSubHeaderMessage message
     * @param btnMessage positive button message
     * @param listener button click listener
     * @param onDismissListener dismiss listener
     */
    public void showPopupAcknowledgementDialog(String updatedHeaderMessage,
                                               String updatedSubHeaderMessage,
                                               String btnMessage,
                                               DialogInterface.OnClickListener listener,
                                               DialogInterface.OnDismissListener onDismissListener) {
        // Uses the welcome dialog layout and delegates to the layout-taking overload.
        showPopupAcknowledgementDialog(R.layout.dialog_welcome_in_app, updatedHeaderMessage, updatedSubHeaderMessage, btnMessage, listener, onDismissListener);
    }

    /**
     * shows generic popup dialog with positive button click listener and dismiss listener
     * @param layoutId dialog layout
     * @param updatedHeaderMessage string title
     * @param updatedSubHeaderMessage string message
     * @param btnMessage Button message
     * @param listener click listeners and can be null
     * @param onDismissListener dismiss listener;it can be null
     */
    public void showPopupAcknowledgementDialog(int layoutId,
                                               String updatedHeaderMessage,
                                               String updatedSubHeaderMessage,
                                               String btnMessage,
                                               DialogInterface.OnClickListener listener,
                                               DialogInterface.OnDismissListener onDismissListener) {
        // The layout must contain TextViews with the ids txt_header and txt_message, because both
        // are filled without a null check.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        final LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(layoutId, null);
        alertDialogBuilder.setView(dialogLayout);

        TextView headerView = (TextView) dialogLayout.findViewById(R.id.txt_header);
        TextView subHeaderView = (TextView) dialogLayout.findViewById(R.id.txt_message);
        headerView.setText(updatedHeaderMessage);
        subHeaderView.setText(updatedSubHeaderMessage);

        // With no click listener no positive button is added, so the dialog can only be closed by
        // cancelling it.
        if (listener != null) {
            alertDialogBuilder.setPositiveButton(btnMessage, listener);
        }
        if (onDismissListener != null) {
            alertDialogBuilder.setOnDismissListener(onDismissListener);
        }

        // A dismiss listener runs however the dialog closes, whether by its button or by
        // cancelling, so flags it sets record any closing.
        alertDialogBuilder.create().show();
    }

    public void logFirstDriveRewardAnalytics() {
        // The same event name goes to the app analytics manager and, only when Firebase analytics
        // is enabled, to Firebase; with no activity attached nothing is sent and an error is
        // logged.
        Activity activity = getActivity();
        if (activity != null) {
            DwApplication dwApplication = (DwApplication)activity.getApplication();
            dwApplication.getAnalyticsManager().logCustomEvent(AppAnalyticsScreenDw.DASHBOARD, "first_drive_reward_popup", null, null);

            if(dwApplication.isFirebaseAnalyticsEnabled()){
                FirebaseAnalytics.getInstance(dwApplication).logEvent("first_drive_reward_popup", null);
            }
        } else {
            CLog.e(TAG, "activity == null in logFirstDriveRewardAnalytics; analytics not logged");
        }
    }

    /**
     * A null string, a missing root view or a missing view each log and return, leaving the screen
     * unchanged.
     */
    public void setTextView(int id, String s) {
        if (s == null) {
            CLog.d(TAG, "value is null");
            return;
        }
        if (mFragmentView == null) {
            CLog.w(TAG, "fragmentView is null", null);
            return;
        }
        TextView view = (TextView) mFragmentView.findViewById(id);
        if (view == null) {
            CLog.d(TAG, "View is null");
            return;
        }
        view.setText(s);
    }

    public void setTextView(int id, int strId){
        setTextView(id, getString(strId));
    }

    public boolean getSwitchValue(int id) {
        // Expects the fragment view to exist; a missing switch counts as unchecked.
        Switch view = (Switch) mFragmentView.findViewById(id);
        if (view == null) {
            return false;
        }
        return view.isChecked();
    }

    /**
     * The receiving screen must read the same keys, "profile" and "nextPageName".
     */
    public Bundle getProfileBundle(Profile p, String returnTo) {
        Bundle bundle = new Bundle();

        bundle.putParcelable("profile", p);

        bundle.putString("nextPageName", returnTo);

        return bundle;
    }

    public boolean isNetworkAvailable() {
        return ConnectionManager.get(mActivity).isAnyNetworkAvailable();
    }

    /**
     * configKey is a boolean resource id; before the activity is attached the answer is always
     * false.
     */
    public boolean isConfigEnabled(int configKey) {
        if (mActivity == null) {
            return false;
        } else {
            return mActivity.getResources().getBoolean(configKey);
        }
    }

    public boolean isAndroid11OrAbove() {
        // Build.VERSION_CODES.R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Shows the first reward to redeem dialog
     */
    private void showFirstRewardDialog() {
        // The button opens the rewards screen; any dismissal tells the activity that this dialog
        // was shown.
        showPopupAcknowledgementDialog(getString(R.string.first_reward_dialog_header),
                getString(R.string.first_reward_dialog_message),
                getString(R.string.first_reward_dialog_ack_button),
                (d, i) -> mActivity.showFragment("RewardsFragment"),
                (d) -> mActivity.setFirstRewardToRedeemDialogShown());
    }

    public Bitmap getCenteredIcon(int resourceImageId)
    {
        // On a cache miss it builds a bitmap as wide as the image and twice as tall, drawing the
        // image in the top half and leaving the lower half transparent; for example, a 48x48 icon
        // becomes 48x96. Later calls for the same id return the cached bitmap.
        if (!mIconCache.containsKey(resourceImageId)) {
            Bitmap img = BitmapFactory.decodeResource(getResources(), resourceImageId);
            Bitmap merged = Bitmap.createBitmap(
                    img.getWidth(), img.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(merged);
            canvas.drawBitmap(img, 0, 0, null);
            mIconCache.put(resourceImageId, merged);
        }
        return mIconCache.get(resourceImageId);
    }

    public String getMarketingString(String key, int defaultClientStringResId) {
        MarketingMaterial marketingMaterial = mMarketing.resolve(key);
        // Text from the marketing materials wins when the key resolves; otherwise the client's
        // default string resource is used.
        return (marketingMaterial != null) ? marketingMaterial.text : getString(defaultClientStringResId);
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(final Class<T> clazz, final Observer<T> observer) {
        // This overload wraps the caller's observer so the Disposable handed to onSubscribe is
        // recorded in mDisposableMap, while every event is passed through unchanged; the other
        // overloads record the Disposable that subscribe returns.
        DwApplication.mClientConfigManager.subscribe(
                clazz,
                new Observer<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposableMap.add(d);
                    }

                    @Override
                    public void onNext(T t) {
                        observer.onNext(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        observer.onComplete();
                    }
                });
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(final Class<T> clazz,
                                                                    final Consumer<T> onSuccess) {
        // Errors are only logged under this fragment's tag.
        Disposable disposable = DwApplication.mClientConfigManager.subscribe(
                clazz,
                onSuccess,
                (t) -> {
                    CLog.e(TAG, t.toString(), t);
                });
        mDisposableMap.add(disposable);
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(final Class<T> clazz,
                                                                    final Consumer<T> onSuccess,
                                                                    final Consumer<Throwable> onError) {
        Disposable disposable = DwApplication.mClientConfigManager.subscribe(
                clazz,
                onSuccess,
                onError);
        mDisposableMap.add(disposable);
    }

    public <T extends ConfigurableContainer> void subscribeToConfig(final Class<T> clazz,
                                                                    final Consumer<T> onSuccess,
                                                                    final Consumer<Throwable> onError,
                                                                    final Action onComplete) {
        Disposable disposable = DwApplication.mClientConfigManager.subscribe(
                clazz,
                onSuccess,
                onError,
                onComplete);
        mDisposableMap.add(disposable);
    }

    public void requestRewardBalance() {
        if(mActivity == null) {
            return;
        }

        // The cache key and a 10-second value, converted to 10000 milliseconds, go to the
        // activity's data cache; the subscription is registered so it ends with the view. Errors
        // are only logged and completion is ignored.
        mActivity.getDataCache()
                .getData("DATA_KEY_REWARDS_BALANCE",
                        TimeUnit.SECONDS.toMillis(10),
                        new Observer<RewardBalance>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addScreenDisposable(d);
                            }

                            @Override
                            public void onNext(RewardBalance rewardBalance) {
                                handleRewardBalanceResponse(rewardBalance);
                            }

                            @Override
                            public void onError(Throwable e) {
                                CLog.e(TAG, e.toString(), e);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
    }

    /**
     * Processes the reward balance response and shows the matching first reward dialog
     */
    public void handleRewardBalanceResponse(final RewardBalance rewardBalance) {
        // A zero balance with nothing claimed arms the per-user flag. A later response with a
        // positive balance, still nothing claimed, shows the first-drive-reward dialog and returns
        // early, skipping the redeem dialog. For example, a response of balance 0 and claims 0
        // arms the flag, and a later one of balance 5 and claims 0 shows the dialog. A user whose
        // balance was already positive on the first check never has the flag armed, since it
        // defaults to false.
        if ((rewardBalance.balance == 0) && (rewardBalance.numRewardsClaimed == 0)) {
                setShouldShowFirstDriveRewardDialog(true);
        }

        if (shouldShowFirstDriveRewardDialog() && (rewardBalance.balance > 0) && (rewardBalance.numRewardsClaimed == 0)) {
            showFirstDriveRewardDialog();
            return;
        }

        // This local combines the enableFirstRewardToRedeemDialog resource with a preference that
        // counts as true when it has never been written.
        boolean shouldShowFirstDriveRewardDialog = mActivity.getResources().getBoolean(R.bool.enableFirstRewardToRedeemDialog) &&
                Sp.get().getBoolean("PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG", true);

        // show first reward to redeem dialog, if rewards are earned for the first time.
        if (shouldShowFirstDriveRewardDialog && rewardBalance.everEligible && (rewardBalance.numRewardsClaimed == 0)) {
            showFirstRewardDialog();
        }
    }

    public boolean isFirstDriveRewardMessageExpired(FirstDriveRewardConfig firstDriveConfig) {
        // With no activity attached the message is treated as expired.
        if (mActivity == null) {
            // Without an activity the message is treated as expired
            return true;
        }

        // The stored first-drive time is used, or the current time when none is stored, and
        // retryExpirationMinutes is added to it. For example, a first drive at 10:00 with 60
        // minutes expires once 11:00 has passed. With nothing stored, a positive number of minutes
        // puts the deadline in the future, so the message is not yet expired.
        long firstDriveTime = mActivity.getSharedPreference("PREF_FIRST_DRIVE_MILLIS", DateTime.now().getMillis());
        DateTime retryTime = new DateTime(firstDriveTime).plusMinutes(firstDriveConfig.retryExpirationMinutes);
        return retryTime.isBeforeNow();
    }

    public void showFirstDriveRewardDialog() {
        FirstDriveRewardConfig firstDriveConfig =
                ConfigUtils.modelFromConfig(mActivity,
                        FirstDriveRewardConfig.class,
                        R.string.mobile_config_key_first_drive_reward);

        // A missing config logs an error and shows nothing; an expired message returns silently.
        if (firstDriveConfig == null) {
            CLog.e(TAG, "Attempted showFirstDriveRewardDialog; config not present");
            return;
        }

        if (isFirstDriveRewardMessageExpired(firstDriveConfig)) {
            return;
        }

        showPopupAcknowledgementDialog(R.layout.dialog_first_drive_reward,
                getString(R.string.first_drive_reward_dialog_header),
                getString(R.string.first_drive_reward_dialog_message),
                getString(R.string.first_drive_reward_dialog_ack_button),
                (d, i) -> {
                    // The dialog is dismissed first, then dialogAction picks the destination:
                    // "rewards" opens the rewards screen, "trip" the trip list, and any other
                    // value only closes the dialog.
                    d.dismiss();
                    switch (firstDriveConfig.dialogAction) {
                        case "rewards":
                            mActivity.showFragment("RewardsFragment");
                            break;
                        case "trip":
                            mActivity.showFragment("TripListFragment");
                            break;
                    }
                },
                (d) -> setShouldShowFirstDriveRewardDialog(false));

        // Logged right after the dialog is requested, whether or not the user taps the button.
        logFirstDriveRewardAnalytics();
    }

    public void setShouldShowFirstDriveRewardDialog(boolean show) {
        // Without an activity or a loaded profile there is no user id for the key, so nothing is
        // written.
        if(mActivity == null || mActivity.mProfile == null){
            return;
        }

        String key = new StringBuilder(PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG)
                .append(mActivity.mProfile.shortUserId).toString();

        // The flag is stored in the retained preferences from AppPrefs and written with apply, so
        // the write happens asynchronously.
        AppPrefs.getRetainedSp().edit().putBoolean(key, show).apply();
    }

    public boolean shouldShowFirstDriveRewardDialog() {
        if(mActivity == null || mActivity.mProfile == null){
            return false;
        }

        String key = new StringBuilder(PREF_SHOULD_SHOW_FIRST_DRIVE_REWARD_DIALOG)
                .append(mActivity.mProfile.shortUserId).toString();

        // A flag that was never written reads as false; the activity's enable switch must also be
        // on for the dialog to show.
        boolean shouldShowFirstDriveReward = AppPrefs.getRetainedSp().getBoolean(key, false);
        return mActivity.isFirstDriveRewardDialogEnabled() && shouldShowFirstDriveReward;
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * Records the time of the first drive and shows the first drive dialog when the
     * user summary contains trips.
     */
    public void checkAndShowFirstDriveDialogs(UserSummary summary) {
        // Nothing happens when the fragment is detached, when the summary or its trip metrics are
        // missing, or when there are no trips.
        if (!isAdded() || summary == null || summary.tripMetrics == null) {
            return;
        }

        int numTrips = summary.tripMetrics.totalTrips;
        if (numTrips == 0) {
            // nothing to do if there are no trips
            return;
        }

        if(mActivity.isFirstDriveRewardDialogEnabled() && (numTrips > 0)) {
            // -1 marks a first-drive time that has never been stored, so only the first call with
            // trips records the current time and later calls keep it;
            // isFirstDriveRewardMessageExpired measures from this time.
            long shouldShow = mActivity.getSharedPreference("PREF_FIRST_DRIVE_MILLIS", -1L);
            if (shouldShow == -1L) {
                long currentTimestamp = DateTime.now().getMillis();
                mActivity.putSharedPreference("PREF_FIRST_DRIVE_MILLIS", currentTimestamp, TAG);
            }
        }

        if (mActivity.shouldShowFirstDriveDialog() && (numTrips > 0)) {
            showFirstDriveDialog();
        }
    }

    public void showFirstDriveDialog() {
        // The button opens the trip list, and any dismissal tells the activity that the
        // first-drive dialog was shown.
        showPopupAcknowledgementDialog(
                getString(R.string.first_trip_dialog_header),
                getString(R.string.first_trip_dialog_message),
                getString(R.string.first_trip_dialog_ack_button),
                (d, i) -> mActivity.showFragment("TripListFragment"),
                (d) -> mActivity.setFirstDriveDialogShown());
    }

    /**
     * The screen tag is mapped to a screen name, and the first banner for that screen, in list
     * order, whose key passes shouldShowBanner is returned; null when the list is empty or no
     * banner passes.
     */
    public EngagementBannerConfiguration getBanner(String screenTag) {
        final BannerUtils bannerUtils = mActivity.getBannerUtils();
        final List<EngagementBannerConfiguration> fragmentBanners =
                mActivity.engagementBannerManager.getFragmentBanners(bannerUtils.screenNameForTag(screenTag));

        if (fragmentBanners.isEmpty()) {
            return null;
        }

        for (EngagementBannerConfiguration bannerConfiguration : fragmentBanners) {
            if (bannerUtils.shouldShowBanner(mActivity, bannerConfiguration.getConfigKey())) {
                return bannerConfiguration;
            }
        }
        return null;
    }


    /**
     * Replace when the current banner may no longer be shown, when there is no best banner, or
     * when the best one differs. For example, with A shown and B best the result is replace, while
     * with A shown, A best and A still allowed it is keep.
     */
    private boolean shouldReplaceCurrentBanner(EngagementBannerConfiguration currentBannerConfig,
                                               EngagementBannerConfiguration currentBestBannerConfig) {
        final BannerUtils bannerUtils = mActivity.getBannerUtils();
        return !bannerUtils.shouldShowBanner(mActivity, currentBannerConfig.getConfigKey())
                || (currentBestBannerConfig == null
                || !bannerUtils.isSameBanner(currentBannerConfig, currentBestBannerConfig));
    }

    public BannerUtils getBannerUtils() {
        // Null until the activity is attached.
        return mActivity != null ? mActivity.getBannerUtils() : null;
    }

    private void observeBannerVisibility(View bannerView) {
        final Context context = bannerView.getContext();
        if (context == null) {
            return;
        }

        // After the delay set by the default_banner_visibility_delay resource, in seconds, the
        // view arrives on the main thread and its tag is reported as a visibility timeout. A tag
        // that is not a String is caught and logged, and an empty tag is skipped. The subscription
        // sits in bannerCompositeDisposable, so a pause or a new timer cancels it before it fires.
        int seconds = context.getResources().getInteger(R.integer.default_banner_visibility_delay);
        Disposable disposable = Observable.just(bannerView)
                .flatMap(v -> Observable.timer(seconds, TimeUnit.SECONDS), DwFragment::identityView)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    if (v != null) {
                        try {
                            final String key = (String)v.getTag();
                            if (!TextUtils.isEmpty(key) && mActivity != null) {
                                mActivity.getBannerUtils().onBannerVisibilityTimeout(key);
                            }
                        } catch (ClassCastException ex) {
                            CLog.e(TAG, "Failed to retrieve banner key from view", ex);
                        }
                    }
                });

        bannerCompositeDisposable.add(disposable);
    }

    /**
     * Obtains a banner view for the {@link EngagementBannerConfiguration}.
     *
     * @param bannerConfiguration model holding the properties of the banner
     * @return the banner view, or {@code null} if there is no activity or banner manager
     */
    public View getBannerView(final EngagementBannerConfiguration bannerConfiguration) {
        if (mActivity != null && mActivity.engagementBannerManager != null) {
            final View bannerView = mActivity.engagementBannerManager
                    .getBannerView(mActivity, bannerConfiguration, R.layout.engagement_banner);
            // The config key becomes the view's tag, so getCurrentBannerView can find it with
            // findViewWithTag and the visibility timer can read it back.
            bannerView.setTag(bannerConfiguration.getConfigKey());
            return bannerView;
        }
        return null;
    }

    private View getCurrentBannerView() {
        // The view is found by its config-key tag; the result is null when no banner is tracked.
        if (currentBannerConfig != null && currentBannerViewGroup != null) {
            return currentBannerViewGroup.findViewWithTag(currentBannerConfig.getConfigKey());
        }
        return null;
    }

    public void removeCurrentBanner() {
        final View currentBannerView = getCurrentBannerView();
        // The tracking fields are reset only when the view is actually found in the container; if
        // it is not, they stay set.
        if (currentBannerView != null) {
            currentBannerViewGroup.removeView(currentBannerView);
            currentBannerViewGroup.invalidate();
            currentBannerConfig = null;
            currentBannerViewGroup = null;
        }
    }

    /**
     * Displays an engagement banner in a specified {@link ViewGroup}.
     *
     * @param screenTag Screen tag to filter the first matching banner for
     * @param container {@link ViewGroup} to display the banner
     * @return The banner view if a matching one was found; otherwise {@code null}
     */
    public View showBanner(String screenTag, ViewGroup container) {
        // Reuses the banner already shown when it is still the best one, so it is not added again
        // and no analytics is logged. Otherwise it removes the old banner, inserts the new one and
        // logs its analytics. When no banner fits, any current one is removed and null is
        // returned.
        if (screenTag == null || container == null || mActivity == null) {
            return null;
        }

        final BannerUtils bannerUtils = mActivity.getBannerUtils();
        final EngagementBannerConfiguration bannerConfig = getBanner(screenTag);

        View bannerView = null;
        // When no banner is tracked getCurrentBannerView would also return null, so bannerView
        // stays null and a new view is built below.
        if (currentBannerConfig != null && shouldReplaceCurrentBanner(currentBannerConfig, bannerConfig)) {
            removeCurrentBanner();
        } else {
            bannerView = getCurrentBannerView();
        }

        if (bannerConfig == null) {
            return null;
        } else if (bannerView == null) {
            bannerView = getBannerView(bannerConfig);

            if (bannerView == null) {
                return null;
            }

            currentBannerConfig = bannerConfig;
            currentBannerViewGroup = container;
            // Index 0 makes the banner the container's first child.
            currentBannerViewGroup.addView(bannerView, 0);

            // Analytics logging for banner display
            final AppAnalyticsScreen analyticsScreen = bannerUtils.bannerAnalytics(bannerConfig.getConfigKey());
            if (analyticsScreen != null) {
                analyticsLogger.logEvent(analyticsScreen);
            }
        }

        if (bannerUtils.shouldTimeBannerVisibility(bannerConfig.getConfigKey())) {
            // The previous timer is cleared before a new one starts, so at most one visibility
            // timer is pending and each call restarts the delay.
            bannerCompositeDisposable.clear();
            observeBannerVisibility(bannerView);
        }

        return bannerView;
    }

    private void setNumPermissionScreens() {
        if (mActivity != null) {
            // Three screens when the battery optimization screen should be shown, otherwise two;
            // with no activity the current value is kept.
            mNumPermissionScreens = Utils.shouldShowBatteryOptimizationScreen(mActivity) ? 3 : 2;
        }
    }

    public int getNumPermissionScreens() {
        return mNumPermissionScreens;
    }
}
