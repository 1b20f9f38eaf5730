/*
 * Hosts the app's main screen flow: it turns string tags into fragments, dialogs or activities,
 * chooses which permission, battery or background-restriction lockout to show on resume, and
 * reacts to auth, profile, trip, vehicle and Bluetooth events that reach the inner Subscriber on
 * the shared Otto bus. Subscriber is registered in onStart and unregistered in onStop, so bus
 * events only arrive while the activity is started. A sign-in moves from onAuthStateChange to
 * handleSuccessAuthentication, then to a user-config fetch, then to startUsingApp, which picks the
 * first screen. A sign-out clears caches, the trips database and both preference stores, then
 * returns to the welcome screen after a company-config fetch. Background jobs run on RxJava io
 * schedulers and most are collected in mAppCompositeDisposable, while flags are split between the
 * AppPrefs and Sp stores.
 */
package com.talvario.drivewell.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomDatabase;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.DrivesApiHandler;
import com.talvario.drivewell.api.InviteDriversApiHelper;
import com.talvario.drivewell.api.database.TripsDb;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.app.configuration.FirstDriveRewardConfig;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.managers.AppExperienceManager;
import com.talvario.drivewell.managers.DataCacheManager;
import com.talvario.drivewell.managers.DiscountManager;
import com.talvario.drivewell.managers.EngagementBannerManager;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MilesKmPreference;
import com.talvario.drivewell.types.PermissionGranted;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.BannerUtils;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.DataCache;
import com.talvario.drivewell.util.NetworkingUtils;
import com.talvario.drivewell.util.SafetyReminderController;
import com.talvario.drivewell.util.Utils;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.drivewell.widgets.ProfileCard;
import com.talvario.drivewell.widgets.SocialFeatures;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.ComparableVersion;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DateScore;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.ScoreHistory;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import com.google.android.gms.maps.MapsInitializer;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.RequestCreator;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on TabActivity, whose showFragment, model and profile fields (mModel, mProfile,
 * mUserManager, mToolbar) are inherited. Subclasses can change behavior through the hook methods
 * that do little or nothing here, such as getNewOverrideFragment, getDiscountManager,
 * onPolicyMembersRetrieved, onRegisterOrLoginSuccess and loadDynamicConfigAndNotifyObservers.
 */
public class DwApp extends TabActivity {
    public static final String TAG = "DwApp";
    public static final String TRIP_METRICS_POPUP = "TRIP_METRICS_POPUP_FLOAT";

    /**
     * Monitor taken by setCurrentFragment when it replaces mCurrentFragment.
     */
    public final Object currentFragmentLock = new Object();

    public DwFragment mCurrentFragment; // Implementation detail: The Fragment "currently on screen" from DwApp's perspective. This is kept in sync because getNewFragment sets this.
    /**
     * Mirrors the model's auth state. onStart copies it from getModel().isAuthenticated(),
     * handleSuccessAuthentication sets it to true, and a deauthentication sets it to false. The
     * lockout checks and handleLink read it to decide what a user may see.
     */
    public boolean mIsAuthenticated = false;
    /**
     * True once any score history entry from the trends request has data points. Only
     * onScoreHistoryResponse sets it.
     */
    public boolean isTrendsDatapresent;

    public DwWebViewClient mWebViewClient;

    /**
     * Fixed notification id, so each new-version notification replaces the previous one instead of
     * adding another.
     */
    public int UPDATE_NOTIFICATION = 5604;

    public Subscriber mSubscriber;
    public Uri mData;
    public SocialFeatures mSocialFeatures;
    public AppAnalyticsLogger analyticsLogger;
    /**
     * Static flag that is reset to false on every onPause. Nothing else in this class sets it.
     */
    public static boolean SKIP_ENABLE_TAG_PROMPT = false;

    public static final String SUPPRESS_ENABLE_TAG_PROMPT = "ENABLE_TAG_SKIPPED";

    // new user onboarding
    public static final String PREF_NEW_USER_ONBOARDING_COMPLETE = "NEW_USER_ONBOARDING_COMPLETE";

    public TripAdapter mTripAdapter;
    /**
     * Defaults for the star-rating bands. onCreate overwrites all three statics from integer
     * resources, so these literals only hold until the first onCreate.
     */
    public static float RATING_LOW = 1;
    public static float RATING_MEDIUM = 2;
    public static float RATING_HIGH = 5;

    public static final String PREF_SHOW_RESTRICTION_LOCKOUT = "PREF_SHOW_RESTRICTION_LOCKOUT";
    public static final String PREF_SHOW_BATTERY_OPTIMIZATION_LOCKOUT = "PREF_SHOW_BATTERY_OPTIMIZATION_LOCKOUT";
    public static final String PREF_SHOULD_SHOW_INVITE_DRIVERS = "PREF_SHOULD_SHOW_INVITE_DRIVERS";
    public static final String PREF_SHOULD_SHOW_WELCOME_DIALOG = "PREF_SHOULD_SHOW_WELCOME_DIALOG";
    public static final String PREF_IS_USER_FIRST_SESSION = "PREF_IS_USER_FIRST_SESSION";
    public static final String PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG = "PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG";
    public static final String PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG = "PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG";

    public static final String FB_CONNECT = "FBCONNECT";
    public static final String PREF_USER_LOGIN_LAUNCH = "PREF_USER_LOGIN_LAUNCH";
    public static final String PREF_USER_SET_EMAIL = "PREF_USER_SET_EMAIL";

    public static final String PREF_PROMO_CLICKED = "PREF_PROMO_CLICKED";

    public static final String APP_OPENED_DATE_WITH_COUNT = "APP_OPENED_DATE_WITH_COUNT";
    public static final String APP_OPEN_COUNT = "APP_OPEN_COUNT";
    public static final String EXTRA_BACKGROUND_RESTRICTION = "EXTRA_BACKGROUND_RESTRICTION";
    public static final String SERVER_TIMESTAMP = "SERVER_TIMESTAMP";
    public static final String USER_ELIGIBLE_FOR_COMPETITION = "USER_ELIGIBLE_FOR_COMPETITION";
    public static final String USER_ENTERED_LOCATION = "USER_ENTERED_LOCATION";
    public static final String USER_TICKETS_SHOWN_LAST = "USER_TICKETS_SHOWN_LAST";
    /**
     * Built with the deprecated year-since-1900 and zero-based-month Date constructor, in the
     * device's default time zone.
     */
    public static final Date NEW_REWARDS_DATE = new Date(121, 8, 9);

    // initial session
    public boolean mFirstAuthentication = false;
    public boolean mWelcomeDialogEnabled = false;
    public boolean mFirstDriveDialogEnabled = false;

    /**
     * Copy of the first-authentication state that cleanFirstAuthenticationToggle can clear on its
     * own. While it is set, shouldShowLockout stays false, even though mFirstAuthentication may
     * still be true.
     */
    public boolean mFirstAuthenticationToggle = false;

    /**
     * How many more times location or activity permission may be requested; shouldRequest* allows
     * a request while the balance is above zero. Both start at 1, gain 1 on a first authentication
     * when the permission is missing, and return to 1 on sign-out.
     */
    public int mLocationPermissionRequestBalance = 1;
    public int mActivityPermissionRequestBalance = 1;

    public static final String PREF_FIRST_DRIVE_MILLIS = "PREF_FIRST_DRIVE_MILLIS";

    /**
     * Window in seconds after the registration date during which an auth change counts as a first
     * authentication. onCreate replaces it with the initial_login_delay_seconds resource.
     */
    public static long INITIAL_LOGIN_TIMEOUT_SEC = 30;


    /**
     * Analytics screen that the next location permission result is logged against. Callers change
     * it through setLocationPermissionRequestScreen.
     */
    public AppAnalyticsScreen locationPermissionRequestScreen = AppAnalyticsScreenDefault.LOCATION_PERMISSION;

    public Disposable impactDisposable;
    public DataCacheManager mCacheManager;
    /**
     * Shared container for the background jobs started here: policy members, the discount poll,
     * the database wipe, the drives API notice and the server time fetch.
     */
    public CompositeDisposable mAppCompositeDisposable = new CompositeDisposable();
    /**
     * Re-entry guard for fetchDiscountData. It is cleared in doFinally when the poll ends, whether
     * it succeeded or failed.
     */
    public boolean fetchingDiscount = false;
    public EngagementBannerManager engagementBannerManager;
    public DeepLinkHandler mDeepLinkHandler;
    public LruCache mPicassoCache;
    /**
     * Null until the first successful vehicles response, and null again after sign-out. An empty
     * list means the server reported no vehicles.
     */
    public List<Vehicle> mCachedVehicles;
    public BannerUtils bannerUtils;

    /**
     * Tags that showFragment turns into dialog fragments or activities instead of back-stack
     * fragments. Both sets start empty, and onCreate adds the one supported entry to each.
     */
    public HashSet<String> mDialogFragmentTags = new HashSet<String>() {{
    }};

    public HashSet<String> mActivityTags = new HashSet<String>() {{
    }};

    /**
     * PublishSubject does not replay, so a subscriber to observableLegacyBannerState only sees
     * states emitted after it subscribes.
     */
    public PublishSubject<Boolean> legacyBannerStateSubject = PublishSubject.create();

    @Override
    public boolean isMilesPreferred() {
        // Reads the unit preference from AppPrefs and returns false (kilometres) when it was never
        // set. setShowMilesPreference and setDefaultIsMilesPreferred write it.
        return (AppPrefs.get().getBoolean("show_miles_preference", false));
    }

    public void setShowMilesPreference(boolean showMiles) {
        // Written with apply(), so the value is visible to reads at once but reaches disk
        // asynchronously.
        SharedPreferences.Editor editor = AppPrefs.get().edit();
        editor.putBoolean("show_miles_preference", showMiles);
        editor.apply();
    }

    public DwApp getActivity() {
        return this;
    }

    public boolean enabledSummaries() {
        return ((DwApplication) getApplication()).enabledSummaries();
    }

    /**
     * Moves a miles preference still held in the Sp store into AppPrefs and then removes it from
     * Sp, so the move happens at most once. When Sp has no such key, neither store changes.
     */
    private void handleIsMilesPreferredOnUpgrade() {
        final SharedPreferences prefs = Sp.get();

        boolean hasMilesMigrated = prefs.contains("show_miles_preference");

        //migrate value from older version of app
        if (hasMilesMigrated) { //if there is a value
            boolean milesPreferred = prefs.getBoolean("show_miles_preference", false); //get it

            CLog.i(TAG, null, "handleIsMilesPreferredOnUpgrade milesPreferred=" + milesPreferred, null);

            setShowMilesPreference(milesPreferred); //set the new value

            prefs.edit().remove("show_miles_preference").apply();  //and remove old value
        }
    }

    /**
     * Plain thread started from onCreate so the preference move does not block the main thread. It
     * is neither joined nor tracked, so code that runs right after onCreate may still read the old
     * value.
     */
    private class OnCreateRunnable extends Thread {
        @Override
        public void run() {
            // runs off the main thread
            handleIsMilesPreferredOnUpgrade();
        }
    }

    /**
     * Policy members split by alreadyConnected(). loadPolicyMembers fills both lists on the main
     * thread, and handleUserLogout clears them when invite drivers is enabled. The getters return
     * these same lists, not copies.
     */
    public final List<GroupUserProfile> nonConnectedDrivers = new ArrayList<>();
    public final List<GroupUserProfile> connectedDrivers = new ArrayList<>();
    /**
     * Set while a policy-member request is in flight, so that overlapping calls to
     * loadPolicyMembers return at once.
     */
    public boolean fetchingDrivers = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DwApplication) getApplication()).scheduleAutoResetNotificationAlarm();
        ServerContentRefreshService.getInstance().refreshPeriodic(getApplicationContext());
        MapsInitializer.initialize(this);
        // Overwrites the static rating thresholds with the values from integer resources.
        RATING_HIGH = getResources().getInteger(R.integer.star_rating_high_max_value);
        RATING_LOW = getResources().getInteger(R.integer.star_rating_low_max_value);
        RATING_MEDIUM = getResources().getInteger(R.integer.star_rating_medium_max_value);

        // Runs the miles preference move off the main thread.
        new OnCreateRunnable().start();

        mSocialFeatures = new SocialFeatures(this);
        mSocialFeatures.onCreate();

        // Installs the Picasso singleton with a memory cache that onTrimMemory can clear later.
        setupPicasso();
        mDeepLinkHandler = new DeepLinkHandler(this);
        mSubscriber = new Subscriber();
        createTripAdapter();
        // Keeps the launch intent's data URI. onResume passes it to handleLink once and then sets
        // it to null, so the same link is not handled again on a later resume.
        mData = getIntent().getData();

        setAppFont(getString(R.string.default_font));
        // Registers the only activity tag and the only dialog tag that showFragment routes outside
        // the fragment back stack.
        mActivityTags.add("TrackMyVehiclesActivity");
        mDialogFragmentTags.add("InvitationsDialogFragment");
        INITIAL_LOGIN_TIMEOUT_SEC = getResources().getInteger(R.integer.initial_login_delay_seconds);
        ((DwApplication) getApplication()).setBatteryOptimizationDisabledNotification();
        mWelcomeDialogEnabled = getResources().getBoolean(R.bool.enableShowWelcomeDialog);
        // Remote mobile config decides this flag, falling back to the enableShowFirstDriveDialog
        // boolean resource.
        mFirstDriveDialogEnabled = ConfigUtils.isConfigEnabled(this,
                getResources().getString(R.string.mobile_config_key_enable_first_drive_dialog), R.bool.enableShowFirstDriveDialog);
    }

    public void createTripAdapter() {
        mTripAdapter = new TripAdapter(this);
    }

    public TripAdapter getTripAdapter() {
        return mTripAdapter;
    }

    /**
     * Needs three things: the feature flag, a first session recorded in Sp by onAuthStateChange
     * (default false), and a dialog not yet dismissed (default true). setFirstDriveDialogShown
     * turns the last one off.
     */
    public boolean shouldShowFirstDriveDialog() {
        final SharedPreferences p = Sp.get(this);
        return mFirstDriveDialogEnabled && p.getBoolean(PREF_IS_USER_FIRST_SESSION, false) && p.getBoolean(PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG, true);
    }

    public void setFirstDriveDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_FIRST_DRIVE_DIALOG, false).apply();
    }

    public void setFirstRewardToRedeemDialogShown() {
        Sp.get(this).edit().putBoolean(PREF_SHOULD_SHOW_FIRST_REWARD_TO_REDEEM_DIALOG, false).apply();
    }


    /**
     * Shown only on the tab screen, only when the resource enables it, only during a first
     * authentication, and only until setWelcomeDialogShown stores false in Sp.
     */
    public boolean shouldShowWelcomeDialog() {
        final SharedPreferences p = Sp.get(this);
        return isDashboardOnScreen() && mWelcomeDialogEnabled && mFirstAuthentication && p.getBoolean(PREF_SHOULD_SHOW_WELCOME_DIALOG, true);
    }

    /**
     * True for a signed-in returning user on the Android 11 path who lacks activity recognition
     * permission and has not seen that screen during onboarding. onResume checks this before any
     * of the lockouts.
     */
    public boolean activityOnboardingNotComplete() {
        return Utils.useAndroid11() && mIsAuthenticated
                && !mFirstAuthentication
                && !PermissionUtils.hasUserActivityPermissions(this)
                && !isActivityPermViewedDuringOnboarding();
    }

    public boolean isActivityPermViewedDuringOnboarding() {
        // Reads the onboarding flag from AppPrefs. handleSuccessAuthentication sets it for
        // returning users, and sign-out clears it together with the rest of AppPrefs.
        return AppPrefs.get(this).getBoolean(PREF_NEW_USER_ONBOARDING_COMPLETE, false);
    }

    public void setActivityPermViewedDuringOnboarding() {
        AppPrefs.get().edit().putBoolean(PREF_NEW_USER_ONBOARDING_COMPLETE, true).apply();
    }

    public boolean isDashboardOnScreen() {
        // Uses the fragment recorded by getNewFragment. It reflects the last fragment created
        // through that method, not what the fragment manager currently shows.
        return mCurrentFragment instanceof TabFragment;
    }

    public void setWelcomeDialogShown() {
        final SharedPreferences p = Sp.get(this);
        p.edit().putBoolean(PREF_SHOULD_SHOW_WELCOME_DIALOG, false).apply();
    }

    @Override
    public void onPageSelected(int position, int state) {
        // Acts only when the branding feature is on and page 1 is selected. It finds the tab host
        // by its TabFragment tag and resets the scroll of that page when the page is a
        // TripListFragment.
        if (!ConfigUtils.isBrandingFeatureEnabled(this, BrandingFeatures.BRANDING)) {
            return;
        }

        if (position == 1) {
            TabFragment fragment = (TabFragment) this.getSupportFragmentManager().findFragmentByTag("TabFragment");
            if (fragment != null) {
                Fragment fragmentAtPosition = fragment.getFragmentAtPosition(position);
                if (fragmentAtPosition instanceof TripListFragment) {
                    TripListFragment tripListFragment = (TripListFragment) fragmentAtPosition;
                    tripListFragment.resetScrollIfNeeded();
                }
            }
        }
    }

    public boolean shouldShowBatteryOptimizationLockout() {
        final SharedPreferences p = Sp.get(this);
        // Requires a signed-in returning user, the Utils battery check, and the Sp flag. The flag
        // defaults to true and onStop sets it back to true, so the screen can return on every
        // start.
        boolean shouldShow = isAuthenticated() && !mFirstAuthentication && Utils.shouldShowBatteryLockoutScreen(this) && p.getBoolean(PREF_SHOW_BATTERY_OPTIMIZATION_LOCKOUT, true);

        // On the Android 11 path the onboarding flag must also be set, so this screen waits until
        // activity onboarding has been seen.
        if (Utils.useAndroid11()) {
            return shouldShow && isActivityPermViewedDuringOnboarding();
        }

        return shouldShow;
    }

    public boolean shouldShowLockout() {
        // Android 11 path only. A signed-in user outside the first-authentication toggle, who is
        // either a returning user or has finished onboarding, is locked out if any of these is
        // missing: full location, activity recognition, or Bluetooth scanning when tag detection
        // is active.
        return Utils.useAndroid11() && isAuthenticated()
                && !getFirstAuthenticationToggle()
                && (!mFirstAuthentication || isActivityPermViewedDuringOnboarding())
                && (!PermissionUtils.hasFullLocationPermissions(this)
                || !PermissionUtils.hasUserActivityPermissions(this)
                || shouldShowBluetoothLockout());
    }

    public boolean shouldShowBluetoothLockout() {
        // Bluetooth matters only when the model's active drive detector is TAG. A missing model or
        // configuration gives false.
        if (getModel() != null && getModel().getConfiguration() != null) {
            DriveDetectorType driveDetectorType = getModel().getConfiguration().getActiveDriveDetector();
            boolean isTagEnabled = (driveDetectorType == DriveDetectorType.TAG);

            return isTagEnabled && !TagUtils.canBtScan(this);
        }

        return false;
    }

    public void handlePermissionLockout() {
        // Finds the screen now showing, first from mCurrentFragment's tag and, if that is empty,
        // from the name of the top back-stack entry.
        String currentFragmentTag = "";
        if (mCurrentFragment != null) {
            currentFragmentTag = mCurrentFragment.getTag();
        }

        if (TextUtils.isEmpty(currentFragmentTag) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            int stackBackCount = getSupportFragmentManager().getBackStackEntryCount();
            currentFragmentTag = getSupportFragmentManager().getBackStackEntryAt(stackBackCount - 1).getName();
        }

        // Returns early when a permission request screen or the lockout itself is already up, so
        // repeated onResume or Bluetooth events do not stack more lockout screens.
        if (currentFragmentTag != null && (currentFragmentTag.equalsIgnoreCase("RequestActivityRecognitionPermissionFragment")
                || currentFragmentTag.equalsIgnoreCase("RequestAllLocationPermissionsFragment")
                || currentFragmentTag.equalsIgnoreCase("PermissionsLockout"))) {
            return;
        }

        showFragment("PermissionsLockout", PermissionLockoutFragment.newInstance());
    }

    public boolean shouldShowProfileCard(String tag) {
        // The listed tags are onboarding, permission, lockout and similar full-screen flows that
        // hide the profile card; any other tag shows it. A null tag would throw in a String
        // switch, which is why showProfileCard returns early on null before reaching here.
        switch (tag) {
            case "WelcomeFragment":
            case "LoginRequestPinFragment":
            case "LoginAuthPinFragment":
            case "RegistrationFragment":
            case "RequestLocationPermissionFragment":
            case "RequestAllLocationPermissionsFragment":
            case "RequestActivityRecognitionPermissionFragment":
            case "RequestBatteryOptimizationDisableFragment":
            case "PermissionsLockout":
            case "DismissibleLockoutFragment":
            case "FamilyInviteNewMembersFragment":
            case "FamilyJoinByCodeFragment":
            case "LinkTagScanFragment":
            case "LinkTagSuccessFragment":
            case "TipsViewPagerFragment":
            case "ProvideEmailFragment":
            case "ProvideMobileNumberFragment":
            case "InviteDriversFragment":
            case "TrialExpiredFragment": {
                return false;
            }
            default:
                return true;
        }
    }

    public int getProfileCardScrollFlags(String tag) {
        // no profile card for this tag
        if (!shouldShowProfileCard(tag)) {
            return 0;
        }

        // pin view
        switch (tag) {
            case "FamilyMapTripFragment":
            case "VehiclesFragment":
            case "VehicleDetailFragment":
            case "SafetyReminderFragment":
            case "EditProfileFragment":
            case "RegisterTermsFragment":
            case "HelpFragment": {
                // Without the SCROLL flag, AppBarLayout does not scroll the card away, which keeps
                // it fixed on these screens.
                return AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
            }
        }

        return AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL;
    }

    public ProfileCard getProfileCard() {
        return (ProfileCard) findViewById(R.id.profile_card_view);
    }

    public void showProfileCard(String tag) {
        // Updates the card, its app bar and the tab strip together for the given tag. With no tag
        // there is nothing to decide, so nothing changes.
        if (tag == null) {
            return;
        }

        final ProfileCard view = getProfileCard();
        final AppBarLayout container = findViewById(R.id.profile_card_container);
        final FrameLayout frameContainer = findViewById(R.id.container);
        // The content container must exist and carry CoordinatorLayout params, because these
        // params are read before any null checks.
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) frameContainer.getLayoutParams();
        final boolean shouldShowProfileCard = shouldShowProfileCard(tag);

        if (view != null) {
            AppBarLayout.LayoutParams profileCardParams = (AppBarLayout.LayoutParams) view.getLayoutParams();
            // Scroll flags are applied before the background changes, so the card's scrolling
            // already matches the new screen when it is redrawn.
            profileCardParams.setScrollFlags(getProfileCardScrollFlags(tag));
            view.setLayoutParams(profileCardParams);

            if (shouldShowProfileCard) {
                view.showBackground(this, mProfile);
            } else {
                view.hideBackground(this);
            }
        }

        if (container != null) {
            if (shouldShowProfileCard) {
                container.setExpanded(true);
                container.setVisibility(View.VISIBLE);

                // With the card visible, ScrollingViewBehavior lays the content out below the app
                // bar. Removing the behavior when the card is hidden lets the content take the
                // full height.
                params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            } else {
                params.setBehavior(null);
                container.setExpanded(false);
                container.setVisibility(View.GONE);
            }
        }

        final TabLayout tabView = findViewById(R.id.tabs);
        if (tabView != null) {
            // Tabs stay visible on the tab host itself and on any tag listed in the
            // tab_fragment_tags resource array.
            boolean tabVisible = tag.equals("TabFragment") || isTabFragment(tag);
            tabView.setVisibility(tabVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setCurrentFragment(DwFragment fragment) {
        // Replacing the reference under currentFragmentLock keeps writes made through this method
        // from interleaving.
        synchronized (currentFragmentLock) {
            mCurrentFragment = fragment;
        }
    }

    @Override
    public void showFragment(String tag) {
        showFragment(tag, (Bundle) null);
    }

    @Override
    public void showFragment(String tag, Bundle args) {
        // Routes a tag three ways: tags in mDialogFragmentTags become dialogs shown under that
        // tag, tags in mActivityTags start an activity, and every other tag goes to
        // TabActivity.showFragment. A tag added to either set without a matching branch here
        // throws IllegalStateException.
        if (mDialogFragmentTags.contains(tag)) {
            InvitationsDialogFragment dialogFragment = null;

            if (tag.equals("InvitationsDialogFragment")) {
                dialogFragment = new InvitationsDialogFragment();
            }

            if (dialogFragment == null) {
                throw new IllegalStateException("No dialog fragment defined for tag: " + tag);
            }

            if (args != null) {
                dialogFragment.setArguments(args);
            }

            dialogFragment.show(getSupportFragmentManager(), tag);
        } else if (mActivityTags.contains(tag)) {
            if (!tag.equals("TrackMyVehiclesActivity")) {
                throw new IllegalStateException("No activity defined for tag: " + tag);
            }

            startActivity(new Intent(this, TrackMyVehiclesActivity.class));
        } else {
            super.showFragment(tag, args);
        }
    }

    public boolean isTabFragment(String fragmentTag) {
        // Rebuilds the set from the resource array on every call.
        final Set<String> tabFragmentTagSet = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.tab_fragment_tags)));
        return tabFragmentTagSet.contains(fragmentTag);
    }

    public void showBatteryOptimizationScreen(boolean isRegistrationDuringOnboarding) {
        final Bundle args = new Bundle();
        // IS_REGISTRATION tells the screen whether it runs as part of onboarding. onResume passes
        // false.
        args.putBoolean("IS_REGISTRATION", isRegistrationDuringOnboarding);

        showFragment("RequestBatteryOptimizationDisableFragment", args);
    }

    public void showActivityPermissionFragment() {
        final Bundle args = new Bundle();
        // Always marks the request as part of registration.
        args.putBoolean("IS_REGISTRATION", true);

        showFragment("RequestActivityRecognitionPermissionFragment", args);
    }

    public boolean shouldShowRestrictionLockout() {
        final Boolean lockoutConfigEnabled = ConfigUtils.isConfigEnabled(this,
                getString(R.string.mobile_config_key_background_restriction_enabled),
                R.bool.default_background_restriction_enabled);

        final Boolean backgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(this);
        final SharedPreferences p = Sp.get(this);

        // The config value and the restriction state are nullable Booleans, and null counts as
        // false. The Sp flag defaults to true and is set back to true in onPause and by an intent
        // carrying EXTRA_BACKGROUND_RESTRICTION.
        boolean shouldShow = lockoutConfigEnabled != null && lockoutConfigEnabled
                && backgroundRestricted != null && backgroundRestricted
                && p.getBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true);

        // The lockout also needs a signed-in user, whatever the other checks say.
        return isAuthenticated() && shouldShow;
    }

    public boolean isBackgroundRestrictionLockoutDismissible() {
        return ConfigUtils.isConfigEnabled(this,
                getString(R.string.mobile_config_key_background_restriction_lockout_dismissible),
                R.bool.default_background_restriction_lockout_dismissible);
    }

    public void handleDismissibleLockout(int restrictionStatusCode, boolean isUserInitiated) {
        // Hands a ready-built instance to showFragment, so the status code and the user-initiated
        // flag travel inside the fragment rather than through a tag lookup.
        showFragment("DismissibleLockoutFragment", DismissibleLockoutFragment.newInstance(restrictionStatusCode, isUserInitiated));
    }

    @Override
    public void onNewIntent(Intent intent) {
        final SharedPreferences p = Sp.get(this);

        super.onNewIntent(intent);

        // Only the presence of the extra matters, not its value. Any such intent sets the
        // restriction lockout flag back to true.
        if (intent.hasExtra(EXTRA_BACKGROUND_RESTRICTION)) {
            p.edit().putBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true).apply();
        }
    }

    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    public boolean isFacebookEnabled() {
        return getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public DiscountManager getDiscountManager() {
        // Returns null here, so fetchDiscountData does nothing unless a subclass supplies a
        // manager.
        return null;
    }

    /**
     * Returns a default fragment for the given tag.
     *
     * @param tag The desired Fragment tag.
     * @return The default Fragment, or null if the tag was unrecognised.
     */
    public DwFragment getNewDefaultFragment(String tag) {
        // Maps each known tag to a new instance through an equality chain; the first match wins,
        // and an unknown tag is logged and gives null. A new screen needs a branch here and, if it
        // should hide the profile card, a case in shouldShowProfileCard.
        DwFragment newFragment = null;
        if (tag.equals("TabFragment")) {
            newFragment = TabFragment.newInstance();
        } else if (tag.equals("WelcomeFragment")) {
            // The WelcomeFragment tag gets the social-login variant when the
            // isFacebookLoginEnabled resource is true.
            if (getResources().getBoolean(R.bool.isFacebookLoginEnabled)) {
                newFragment = WelcomeFacebookFragment.newInstance();
            } else {
                newFragment = WelcomeFragment.newInstance();
            }
        } else if (tag.equals("TripListFragment")) {
            newFragment = TripListFragment.newInstance();
        } else if (tag.equals("LoginRequestPinFragment")) {
            newFragment = LoginRequestPinFragment.newInstance();
        } else if (tag.equals("LeaderboardFragment")) {
            newFragment = new LeaderboardFragment();
        } else if (tag.equals("TipsViewPagerFragment")) {
            newFragment = TipsViewPagerFragment.newInstance();
        } else if (tag.equals("ProfileFragment")) {
            newFragment = new ProfileFragment();
        } else if (tag.equals("HelpFragment")) {
            newFragment = HelpFragment.newInstance();
        } else if (tag.equals("SettingsFragment")) {
            newFragment = SettingsFragment.newInstance();
        } else if (tag.equals("ManualRecordFragment")) {
            newFragment = ManualRecordFragment.newInstance();
        } else if (tag.equals(TagDiagnosticsFragment.TAG)) {
            newFragment = TagDiagnosticsFragment.newInstance();
        } else if (tag.equals("ContestInfoFragment")) {
            newFragment = new ContestInfoFragment();
        } else if (tag.equals("FaqFragment")) {
            newFragment = FAQFragment.newInstance();
        } else if (tag.equals("InviteFriendsFragment")) {
            newFragment = new InviteFriendsFragment();
        } else if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            newFragment = TermsAndConditionsViewFragment.newInstance();
        } else if (tag.equals("TrialExpiredFragment")) {
            newFragment = TrialExpiredFragment.newInstance();
        } else if (tag.equals("RequestLocationPermissionFragment")) {
            newFragment = RequestLocationPermissionFragment.newInstance();
        } else if (tag.equals("RequestAllLocationPermissionsFragment")) {
            newFragment = RequestAllLocationPermissionsFragment.newInstance();
        } else if (tag.equals("VehiclesFragment")) {
            newFragment = VehiclesFragment.newInstance(false);
        } else if ("VehicleDetailFragment".equals(tag)) {
            newFragment = new VehicleDetailFragment();
        } else if (tag.equals("RegisterTermsFragment")) {
            newFragment = RegisterTermsFragment.newInstance();
        } else if (tag.equals("AddFriendFragment")) {
            newFragment = new AddFriendFragment();
        } else if (tag.equals("EditProfileFragment")) {
            newFragment = new EditProfileFragment();
        } else if (tag.equals("VariableLeaderboardFragment")) {
            newFragment = new VariableLeaderboardFragment();
        } else if (tag.equals("MoreFragment")) {
            newFragment = new MoreFragment();
        } else if (tag.equals("DashboardFragment")) {
            newFragment = DashboardFragment.newInstance();
        } else if (tag.equals("TrendsFragment")) {
            newFragment = new TrendsFragment();
        } else if (tag.equals("StreaksFragment")) {
            newFragment = new StreaksFragment();
        } else if (tag.equals("FamilyManagementFragment")) {
            newFragment = new FamilyManagementFragment();
        } else if (tag.equals("CreateFamilyNoticeFragment")) {
            newFragment = new CreateFamilyNoticeFragment();
        } else if (tag.equals("FamilyMemberProfileFragment")) {
            newFragment = new FamilyMemberProfileFragment();
        } else if (tag.equals("RewardsFragment")) {
            newFragment = new RewardsFragment();
        } else if (tag.equals("LinkTagSuccessFragment")) {
            newFragment = LinkTagSuccessFragment.newInstance();
        } else if (tag.equals("RegistrationFragment")) {
            newFragment = RegistrationFragment.newInstance();
        } else if (tag.equals("AddVehicleFragment")) {
            newFragment = new AddVehicleFragment();
        } else if (tag.equals("FamilyInviteNewMembersFragment")) {
            newFragment = new FamilyInviteNewMembersFragment();
        } else if (tag.equals("PersonalInsightsFragment")) {
            newFragment = new PersonalInsightsFragment();
        } else if (tag.equals("FamilyDecisionFragment")) {
            newFragment = new FamilyDecisionFragment();
        } else if (tag.equals("FamilyJoinByCodeFragment")) {
            newFragment = new FamilyJoinByCodeFragment();
        } else if (tag.equals("MobileConfigErrorScreenFragment")) {
            newFragment = new MobileConfigErrorScreenFragment();
        } else if (tag.equals("RequestActivityRecognitionPermissionFragment")) {
            newFragment = RequestActivityRecognitionPermissionFragment.newInstance();
        } else if (tag.equals("RequestBatteryOptimizationDisableFragment")) {
            newFragment = RequestBatteryOptimizationDisableFragment.newInstance();
        } else if (tag.equals("SharedPreferencesFragment")) {
            newFragment = SharedPreferencesFragment.newInstance();
        } else if (tag.equals("SummaryTripListFragment")) {
            newFragment = new SummaryTripListFragment();
        } else if (tag.equals("AchiementsFragment")) {
            newFragment = new AchievementsFragment();
        } else if (tag.equals("DistractionSummaryFragment")) {
            newFragment = new DistractionSummaryFragment();
        } else if (tag.equals("InviteDriversFragment")) {
            newFragment = new InviteDriversFragment();
        } else if (tag.equals("ProvideEmailFragment")) {
            newFragment = ProvideEmailFragment.newInstance();
        } else if (tag.equals("ProvideMobileNumberFragment")) {
            newFragment = ProvideMobileNumberFragment.newInstance();
        } else if (tag.equals("PermissionsLockout")) {
            newFragment = PermissionLockoutFragment.newInstance();
        } else if (tag.equals("DiscountInformationFragment")) {
            newFragment = DiscountInformationFragment.newInstance();
        } else if (tag.equals("SafetyReminderFragment")) {
            newFragment = new SafetyReminderFragment();
        } else if (tag.equals("TagStatementFragment")) {
            newFragment = TagStatementFragment.newInstance();
        } else if (tag.equals("EditVehicleFragment")) {
            newFragment = new EditVehicleFragment();
        } else {
            CLog.e(TAG, "getNewFragment Unknown tag " + tag);
            return null;
        }

        return newFragment;
    }

    public synchronized void loadPolicyMembers(boolean isAppStartup) {
        // Declared synchronized and guarded by fetchingDrivers, so only one request runs at a
        // time.
        if (fetchingDrivers) {
            return;
        }

        // Fetches only when both lists are empty. Once members are loaded, later calls, including
        // refreshPolicyMembers, do nothing until handleUserLogout clears the lists.
        if (connectedDrivers.isEmpty() && nonConnectedDrivers.isEmpty()) {
            fetchingDrivers = true;
            InviteDriversApiHelper helper = InviteDriversApiHelper.getInstance();

            Disposable loadPolicyMembersDisposable =
                    Single.fromCallable(() ->
                            helper.getUserProfiles(mProfile, this))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(() -> fetchingDrivers = false)
                            .subscribe((List<GroupUserProfile> groupUserProfiles) -> {
                                connectedDrivers.clear();
                                nonConnectedDrivers.clear();

                                for (GroupUserProfile profile : groupUserProfiles) {
                                    if (profile.alreadyConnected()) {
                                        connectedDrivers.add(profile);
                                    } else {
                                        nonConnectedDrivers.add(profile);
                                    }
                                }

                                // flag read by the More screen
                                MoreFragment.mNoOtherDriverInPolicy = connectedDrivers.isEmpty() && nonConnectedDrivers.isEmpty();

                                onPolicyMembersRetrieved();

                                // On startup a successful load always opens InviteDriversFragment,
                                // even when it found no members.
                                if (isAppStartup) {
                                    showFragment("InviteDriversFragment");
                                }
                            }, (throwable) -> {
                                // A failed load at startup falls back to the tab screen, and the
                                // lists stay empty for the next attempt.
                                if (isAppStartup) {
                                    showFragment("TabFragment");
                                }
                            });

            mAppCompositeDisposable.add(loadPolicyMembersDisposable);
        } else if (isAppStartup) {
            showFragment("TabFragment");
        }
    }

    public List<GroupUserProfile> getConnectedDrivers() {
        return connectedDrivers;
    }

    public List<GroupUserProfile> getNonConnectedDrivers() {
        return nonConnectedDrivers;
    }

    /**
     * Hook called once the connected and non-connected driver lists have been populated.
     */
    public void onPolicyMembersRetrieved() {
    }

    /**
     * Returns either an override for this tag's fragment, of null if no such override exists.
     * (If no override exists, the default (from getNewDefaultFragment) will be used.)
     *
     * @param tag The desired Fragment tag.
     * @return An override of the default Fragment, or null if there isn't such an override.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        return null;
    }

    public void refreshPolicyMembers() {
        // Never changes screens. Because loadPolicyMembers only fetches into empty lists, this
        // reloads only after the lists have been cleared.
        loadPolicyMembers(false);
    }

    /**
     * Creates the fragment for the given tag and makes it the current fragment.
     *
     * @param tag The tag of the screen.
     * @return A fragment corresponding to that tag.
     */
    @Override
    public Fragment getNewFragment(String tag) {
        // Clears the current fragment first, so for an unknown tag mCurrentFragment ends up null
        // instead of still pointing at the previous screen.
        mCurrentFragment = null;

        // An override from getNewOverrideFragment takes precedence over the default fragment for
        // the same tag.
        DwFragment newFragment = getNewOverrideFragment(tag);

        if (newFragment == null) {
            newFragment = getNewDefaultFragment(tag);
        }

        setCurrentFragment(newFragment);

        return mCurrentFragment;
    }

    @Override
    public boolean showTargetView(String targetViewKey) {
        // The promo-code key also records in AppPrefs that the promo was clicked, even when no
        // content is found for it.
        if (targetViewKey.equals("TARGET_VIEW_PROMO_CODE")) {
            SharedPreferences.Editor editor = AppPrefs.get().edit();
            editor.putBoolean(PREF_PROMO_CLICKED, true);
            editor.apply();
        }
        // Content comes from MarketingMaterialsManager. When it is missing, the method logs and
        // returns false so that callers such as handleLink can tell nothing was shown.
        String markupContent = MarketingMaterialsManager.get(this).getTargetViewContent(targetViewKey);
        if (markupContent != null) {
            // init web view with the string just loaded.  When it is finished loading, showWebView
            // will automatically be called
            showWebView(getWebView(markupContent), targetViewKey);
            return true;
        } else {
            CLog.e(TAG, "No target view content for key " + targetViewKey);
            return false;
        }
    }

    public void putSharedPreference(String key, boolean val, String logTag) {
        // Writes to the store returned by getSharedPreferences() with apply(), which persists
        // asynchronously, and logs the key and value under the caller's tag.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, val);
        editor.apply();
        CLog.v(logTag, "put k=" + key + " v=" + val);
    }

    public void putSharedPreference(String key, int val, String logTag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, val);
        editor.apply();
        CLog.v(logTag, "put k=" + key + " v=" + val);
    }


    public void putSharedPreference(String key, long val, String logTag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, val);
        editor.apply();
        CLog.v(logTag, "put k=" + key + " v=" + val);
    }

    public long getSharedPreference(String key, long defVal) {
        // Returns defVal when the key is absent.
        return getSharedPreferences().getLong(key, defVal);
    }

    public static final int DECREMENT = -1;
    public static final int INCREMENT = 1;
    public static final int CLEAR = -2;

    /**
     * Provides a stub I can override when I have a menu.
     */
    public int getMainMenuResId() {
        return R.menu.main;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Only the toolbar's home arrow is special-cased; every other item goes to the parent.
        if (itemId == android.R.id.home) {
            // Setup the fragment manager for this screen
            FragmentManager fm = getSupportFragmentManager();

            if (fm == null) {
                Log.w(TAG, "Found null fragmentmanager in DwApp.onOptionsItemSelected");
                return true;
            }

            // Verify the screen is in the fragment stack
            int stackBackCount = fm.getBackStackEntryCount();

            // With an empty back stack, the home press is consumed and nothing else happens.
            if (stackBackCount < 1) {
                Log.w(TAG, "Found invalid stack count in DwApp.onOptionsItemSelected");
                return true;
            }

            // If we are on the family screen and if this screen has been deep linked to
            if (fm.getBackStackEntryAt(stackBackCount - 1).getName().equalsIgnoreCase("FamilyManagementFragment") && stackBackCount > 2) {
                // Route the back arrow to the dashboard
                showFragment("DashboardFragment");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        int stackBackCount = getSupportFragmentManager().getBackStackEntryCount();

        // Back is swallowed when the back stack is empty, when the top entry has no name, and on
        // the permission lockout and battery optimization screens.
        if (stackBackCount == 0) {
            return; // no op if there is no fragment on display.
        }

        String currentFragmentTag = getSupportFragmentManager().getBackStackEntryAt(stackBackCount - 1).getName();
        String priorFragmentTag = null;

        if (stackBackCount > 1) {
            priorFragmentTag = getSupportFragmentManager().getBackStackEntryAt(stackBackCount - 2).getName();
        }

        if (currentFragmentTag == null || "PermissionsLockout".equalsIgnoreCase(currentFragmentTag)) {
            return; // do nothing if the tag is unknown or permission lockout is displayed
        }

        // handling edge case where user can somehow navigate back to invite drivers screen without selecting an option
        if ("InviteDriversFragment".equalsIgnoreCase(currentFragmentTag) && priorFragmentTag != null && !"TabFragment".equalsIgnoreCase(priorFragmentTag)) {
            return; // do nothing if invite drivers is displayed and the prior screen is not the tab screen
        }

        if ("RequestBatteryOptimizationDisableFragment".equalsIgnoreCase(currentFragmentTag)) {
            // back dismiss is disabled in this fragment
            return;
        }

        // A safety reminder opened from the More screen pops at once. Otherwise the reminder is
        // recorded as shown and handling continues below.
        if ("SafetyReminderFragment".equalsIgnoreCase(currentFragmentTag)) {
            if (safetyReminderOnBackPressed()) {
                super.onBackPressed();

                return;
            }
        }

        // The current fragment gets a chance to consume back before the default pop.
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
            return; // no further processing
        }

        super.onBackPressed();
    }

    public void propagateProfileUpdates(Profile profile) {
        // Called for every profile event, even failed ones. Summaries are requested for mProfile,
        // not for the argument, and the card refresh assumes mCurrentFragment is set whenever
        // branding is on.
        requestSummaryData();

        if (ConfigUtils.isBrandingFeatureEnabled(this, BrandingFeatures.BRANDING)) {
            showProfileCard(mCurrentFragment.getTag());
        }

        // Discounts are polled only for a non-null profile.
        if (profile != null) {
            fetchDiscountData(profile);
        }
    }

    public void onRegisterOrLoginSuccess() {
    }

    public void handleSuccessAuthentication() {
        // The body runs once per signed-in session because mIsAuthenticated is checked and then
        // set. onStart already copies the flag from the model, so when the app starts already
        // signed in, this body is skipped.
        if (!mIsAuthenticated) {
            DashboardFragment.FORCE_REFRESH = true;

            mIsAuthenticated = true;
            addUserIdToTracking();
            setDefaultIsMilesPreferred();
            setFirebaseId();
            hideSoftKeyboard();

            // Marks that this launch followed a login. The flag is reset when sign-out clears Sp.
            Sp.get().edit().putBoolean(PREF_USER_LOGIN_LAUNCH, true).apply();

            // Returning users on the Android 11 path are marked as having seen activity
            // onboarding, so activityOnboardingNotComplete stays false for them.
            if (Utils.useAndroid11() && !mFirstAuthentication) {
                setActivityPermViewedDuringOnboarding();
            }

            // The next screen is chosen only after the user config arrives. The config becomes
            // active, refetches are scheduled, dynamic config and behaviors restart, and
            // startUsingApp runs. On failure only a toast is shown and the screen does not change.
            DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration(configuration -> {
                DwApplication.mClientConfigManager.setActiveConfiguration(configuration);
                DwApplication.mClientConfigManager.scheduleFetch();

                loadDynamicConfigAndNotifyObservers();
                DwApplication.mBehaviorManager.restart(DwApplication.mClientConfigManager);
                getModel().getDeviceSettingsManager().setNotifyOnNewResults(shouldNotifyOnResults());
                startUsingApp();
            }, error -> {
                CLog.e(TAG, "Failed to obtain user ui config after login", error);
                Toast.makeText(this, getString(R.string.config_error_notification), Toast.LENGTH_LONG).show();
            });
            // Driving tips and server content refresh start immediately, without waiting for the
            // config.
            mModel.getScoreManager().pullDrivingTips(Delay.NONE, null);
            ServerContentRefreshService.getInstance().refreshNow(getApplicationContext());
        }
    }

    /**
     * Hook for subclasses to load dynamic config and react to config change
     */
    public void loadDynamicConfigAndNotifyObservers() {
    }

    public boolean shouldRequestLocationPermissions() {
        return mLocationPermissionRequestBalance > 0;
    }

    public boolean shouldRequestUserActivityPermissions() {
        return mActivityPermissionRequestBalance > 0;
    }

    public void updateLocationPermissionRequestBalance(int balance) {
        // Adds the given signed delta, so a negative value uses up requests.
        mLocationPermissionRequestBalance += balance;
    }

    public void updateUserActivityPermissionRequestBalance(int balance) {
        mActivityPermissionRequestBalance += balance;
    }

    /**
     * Records that the permission belonging to the given request code has been requested.
     *
     * @param requestCode A Fragment's request code.
     */
    private void setRequestPermission(int requestCode) {
        // Codes 200, 202 and 204 are the same location, storage and activity codes that
        // onRequestPermissionsResult handles. Any other code records nothing.
        switch (requestCode) {
            case 200:
                Utils.setPermissionRequested(this, "android.permission.ACCESS_FINE_LOCATION");
                break;
            case 202:
                Utils.setPermissionRequested(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case 204:
                Utils.setPermissionRequested(this, "android.permission.ACTIVITY_RECOGNITION");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the package name of the app.
     */
    public String getPkgName() {
        return getPackageName();
    }

    public String getStringForKey(int resId) {
        // Returns an empty string when resources are unavailable instead of throwing.
        if (getResources() == null) {
            return "";
        }

        return getResources().getString(resId);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public Class getServiceClass() {
        return DwService.class;
    }

    public Intent getImpactActivityIntent() {
        return new Intent(this, ImpactActivity.class);
    }

    public void handleUserLogout() {
        // Policy member lists are cleared only when the invite drivers resource flag is on.
        if (getResources().getBoolean(R.bool.isInviteDriversEnabled)) {
            // clear any stale policy member data on logout
            connectedDrivers.clear();
            nonConnectedDrivers.clear();
        }

        ImpactManager impactManager = ImpactManager.getInstance(getApplicationContext());

        // A pending impact retry notification is cancelled only when both detection and retry are
        // enabled.
        if (impactManager.isDetectionEnabled() && impactManager.isRetryEnabled()) {
            ImpactReceiver.cancelRetryNotification(this);
        }
    }

    public boolean isInviteDriversEnabled() {
        // The remote sub-config key "enabled" decides, defaulting to the resource flag.
        if (ConfigUtils.isSubConfigEnabled(getString(R.string.mobile_config_key_enable_invite_drivers), "enabled", getResources().getBoolean(R.bool.isInviteDriversEnabled))) {
            return true;
        }

        // When the feature is disabled, false is also stored for PREF_SHOULD_SHOW_INVITE_DRIVERS.
        // That stops the Subscriber from refreshing policy members on profile changes.
        getSharedPreferences().edit().putBoolean(DwApp.PREF_SHOULD_SHOW_INVITE_DRIVERS, false).apply();

        return false;
    }

    public boolean isSafetyReminderEnabled() {
        boolean enabled = false;

        try {
            // Starts from the resource flag and lets an "enabled" key in the JSON config override
            // it. An empty config string does not parse as JSON, so the error is logged and the
            // resource value is returned.
            enabled = getResources().getBoolean(R.bool.shouldShowSafetyReminderScreen);
            JSONObject config = new JSONObject(ConfigUtils.getConfigValue(getString(R.string.mobile_config_safety_reminder), ""));

            if (config.has("enabled")) {
                enabled = config.getBoolean("enabled");
            }
        } catch (JSONException e) {
            CLog.e(TAG, e.getMessage());
        }

        return enabled;
    }

    public void handleLink(Uri uri) {
        // A signed-out user only gets the auto-login link, matched when the link's authority is a
        // substring of the deep_link_auto_login resource. Every other link is logged and dropped.
        if (!mIsAuthenticated) {
            if (uri != null && uri.getEncodedAuthority() != null
                    && getString(R.string.deep_link_auto_login).contains(uri.getEncodedAuthority())) {
                CLog.v(TAG, "User is not authenticated, handling auto-authentication deep link");
                showFragment("AutoLoginFragment", AutoLoginFragment.newInstance(uri));
            } else {
                CLog.w(TAG, "User is not authenticated, not handling deep link", null);
            }
        } else {
            if (uri != null && uri.toString() != null && uri.getEncodedAuthority() != null) {
                // The whole link is split on '=', and the second piece is used as the key. For a
                // link with one '=' ending in "page=Settings", the key is "Settings", looked up as
                // "settings". Any further '=' pieces are ignored.
                String[] split = uri.toString().split("=");
                // This is a substring test of the link authority against the resource string, not
                // an equality test. A link with no authority is treated as malformed.
                if (getString(R.string.deep_link_open).contains(uri.getEncodedAuthority())) {
                    if (split.length >= 2) {
                        // Target-view keys are checked before page keys and use the key with its
                        // original case.
                        if (mDeepLinkHandler.isTargetView(split[1])) {
                            showTargetView(split[1]);
                        } else if (mDeepLinkHandler.containsKey(split[1].toLowerCase())) {
                            CLog.v(TAG, "opening page: " + split[1].toLowerCase());

                            // FB_CONNECT is compared case-sensitively against the raw key, while
                            // the tag lookup uses the lowercased key. Only the exact upper-case
                            // key adds the FB_CONNECT argument.
                            if (split[1].equals(FB_CONNECT)) {
                                Bundle args = new Bundle();
                                args.putBoolean(FB_CONNECT, true);

                                showFragment(mDeepLinkHandler.getTag(split[1].toLowerCase()), args);
                            } else {
                                showFragment(mDeepLinkHandler.getTag(split[1].toLowerCase()));
                            }
                        } else {
                            CLog.e(TAG, "Malformed deep link: " + uri.toString());
                        }
                    }
                } else if (getString(R.string.deep_link_accept_invite).contains(uri.getEncodedAuthority())) {
                    // Accepting an invite needs exactly one '='. The second piece goes to
                    // pushAcceptFriendInvite, and the leaderboard opens without waiting for the
                    // result.
                    if (split.length == 2) {
                        getModel().getFriendManager().pushAcceptFriendInvite(split[1], null);
                        showFragment("LeaderboardFragment");
                    } else {
                        CLog.e(TAG, "Malformed deep link: " + uri.toString());
                    }
                }
            } else {
                CLog.e(TAG, "Deep link is null or malformed");
            }
        }
    }

    /**
     * On startup, shows invite drivers or the email prompt when needed, otherwise the tab screen.
     */
    public void startUsingApp() {
        // Invite drivers takes precedence. With a profile, the eligibility check and member load
        // choose the next screen; without one, the invite screen opens directly.
        if (isInviteDriversEnabled()) {
            if (mProfile != null) {
                setSPAndShowInviteDriversIfRequired(true);
            } else {
                showFragment("InviteDriversFragment");
            }

            return;
        }

        // Otherwise, when the resource asks for it, a profile with an empty email is sent to
        // ProvideEmailFragment. Without a profile this check is skipped and the tab screen opens.
        if (getResources().getBoolean(R.bool.needsToShowProvidedEmail)) {
            if (mProfile != null && TextUtils.isEmpty(mProfile.email)) {
                showFragment("ProvideEmailFragment");
                return;
            }
        }

        showFragment("TabFragment");
    }

    private boolean shouldNotifyOnResults() {
        boolean notifyOnResultsDefault = getResources().getBoolean(R.bool.notifyOnNewResultsDefault);
        Boolean conf = ConfigUtils.isConfigEnabled(this, getResources().getString(R.string.mobile_config_key_trip_results_notification), R.bool.notifyOnNewResultsDefault);
        // Uses the remote config value when there is one, and falls back to the
        // notifyOnNewResultsDefault resource when it is null.
        return conf != null ? conf : notifyOnResultsDefault;
    }

    public synchronized void fetchDiscountData(Profile profile) {
        // Declared synchronized and guarded by fetchingDiscount, so at most one poll runs. The
        // poll starts only when a manager exists and reports that polling is due.
        if (fetchingDiscount) {
            return;
        }

        DiscountManager manager = getDiscountManager();

        if (manager == null) {
            return;
        }

        if (manager.shouldPollApi(this)) {
            fetchingDiscount = true;
            // pollDiscountData runs on an io thread. Errors are only logged, and the guard is
            // cleared in doFinally either way.
            Disposable pollDiscountDisposable = Completable.fromRunnable(() -> manager.pollDiscountData(this, profile)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> fetchingDiscount = false)
                    .subscribe(() -> {
                    },
                            throwable -> CLog.e(TAG, "Error while fetching discount " + throwable.getLocalizedMessage()));

            mAppCompositeDisposable.add(pollDiscountDisposable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Records the request first, so Utils knows the permission has been asked, whatever the
        // user chose.
        setRequestPermission(requestCode);

        PermissionGranted granted = null;
        final int sdkInt = Build.VERSION.SDK_INT;
        CLog.v(TAG, "onRequestPermissionsResult length=" + grantResults.length);
        switch (requestCode) {
            case 200:
                // A result counts as a grant only when the array has at least one entry and the
                // first is granted; an empty array is logged as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_GPS_PERMISSION_GRANTED");
                    granted = PermissionGranted.FINE_LOCATION;

                    // From Android Q on, the grant is logged as "always" or "while using",
                    // depending on hasFullLocationPermissions.
                    analyticsLogger.logEvent(locationPermissionRequestScreen, sdkInt >= Build.VERSION_CODES.Q
                            ? (PermissionUtils.hasFullLocationPermissions(this)
                            ? AppAnalyticsScreenDw.ALLOWED_LOCATION_PERMISSION_ALWAYS
                            : AppAnalyticsScreenDw.ALLOWED_LOCATION_PERMISSION_USING)
                            : AppAnalyticsScreenDw.ALLOWED_LOCATION_PERMISSION);

                    break;
                } else {
                    analyticsLogger.logEvent(locationPermissionRequestScreen, AppAnalyticsScreenDw.REFUSED_LOCATION_PERMISSION);
                }
                break;
            case 202:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = PermissionGranted.EXTERNAL_STORAGE;
                    CLog.v(TAG, "onRequestPermissionsResult granted EXTERNAL_STORAGE");
                }
                break;
            case 204:
                AppAnalyticsScreenDw permissionRequestScreen = AppAnalyticsScreenDw.MOTION_PERMISSION;
                // Activity recognition results are only logged for analytics and are never posted
                // on the bus.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    analyticsLogger.logEvent(permissionRequestScreen, AppAnalyticsScreenDw.ALLOWED_MOTION_PERMISSION);
                } else {
                    analyticsLogger.logEvent(permissionRequestScreen, AppAnalyticsScreenDw.REFUSED_MOTION_PERMISSION);
                }
                break;
            default:
                // no op
        }

        // Only location and storage grants are posted on the bus, after a 1000 ms delay on
        // getHandler().
        if (granted != null) {
            CLog.v(TAG, "onRequestPermissionsResult " + granted);

            final PermissionGranted fGranted = granted;

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.bus.post(fGranted);
                }
            }, 1000);
        }
    }

    private void setupImpactDetection() {
        // Needs a signed-in user and impact detection turned on.
        if (getApplicationContext() == null || !isAuthenticated()) {
            return;
        }

        ImpactManager mImpactManager = ImpactManager.getInstance(getApplicationContext());

        if (!mImpactManager.isDetectionEnabled()) {
            return;
        }

        // Each onResume creates a new subscription, and onPause disposes it.
        impactDisposable = mImpactManager.impactListener()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(impact -> showImpactDetected(), throwable -> CLog.e(TAG, "Error occurred listening for impacts", throwable));

        // Also checks once right away, so an impact already held by ImpactManager opens
        // ImpactActivity without waiting for a new event.
        showImpactDetected();
    }

    private void showImpactDetected() {
        if (getApplicationContext() == null) {
            return;
        }

        if (ImpactManager.getInstance(getApplicationContext()).hasImpact()) {
            startActivity(getImpactActivityIntent());
        }
    }

    public int updateTripAdapterWithFilteredList() {
        // Replaces the adapter's contents with the summary manager's trips for the visible date
        // and returns how many there are. An empty day returns 0 and leaves the adapter cleared.
        mTripAdapter.clear();

        List<ProcessedTripSummary> filteredTrips = ((DwApplication) getApplication()).getSummaryManager().getTripsForVisibleDate();

        if (filteredTrips.size() > 0) {
            mTripAdapter.addAll(filteredTrips);
        }

        mTripAdapter.refresh();
        mTripAdapter.notifyDataSetChanged();

        return filteredTrips.size();
    }

    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        // Only onNext is acted on. Errors and completion are ignored, so a failed trends request
        // leaves isTrendsDatapresent as it was.
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // no-op
            }

            @Override
            public void onNext(GetScoreHistoryResponse response) {
                onScoreHistoryResponse(response);
            }

            @Override
            public void onError(Throwable e) {
                // no-op
            }

            @Override
            public void onComplete() {
                // no-op
            }
        };
    }

    final void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        // Sets isTrendsDatapresent to true at the first entry with data points and stops. If no
        // entry has data it ends false, and an empty scores list leaves the previous value
        // untouched.
        for (ScoreHistory scoreHistory : response.scores) {
            ArrayList<DateScore> dataScoreList = scoreHistory.data;
            if (dataScoreList != null && dataScoreList.size() > 0) {
                isTrendsDatapresent = true;
                break;
            } else {
                isTrendsDatapresent = false;
            }
        }
    }

    public boolean isFirstAuthentication() {
        return mFirstAuthentication;
    }

    public List<Vehicle> getVehicles() {
        return mCachedVehicles;
    }

    public Intent getTripDetailsIntent() {
        return new Intent(this, TripDetailActivity.class);
    }

    private void updateAndSubscriber(Profile profile) {
        // Refreshes policy members only for a successful or cached profile. A null profile is
        // ignored.
        if (profile == null) {
            return;
        }

        if (profile.isSuccess || profile.isCached()) {
            refreshPolicyMembers();
        }
    }

    private class Subscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            // A failed, non-cached profile does not replace mProfile, but it is still propagated.
            // Summary requests therefore use the previous profile in that case.
            if (profile.isCached() || profile.isSuccess) {
                mProfile = profile;
            }

            propagateProfileUpdates(profile);

            // Policy members are refreshed on profile changes only after the invite drivers flag
            // has been stored as true.
            if (getSharedPreferences().getBoolean(PREF_SHOULD_SHOW_INVITE_DRIVERS, false)) {
                updateAndSubscriber(profile);
            }
        }

        @Subscribe
        public void onRegisterResponse(RegisterResponse<Profile> response) {
            CLog.v(TAG, "Dark onRegisterResponse " + response);

            if (response.isSuccess) {
                // The registered profile is stored before the onRegisterOrLoginSuccess hook runs,
                // so overrides can already read mProfile.
                mProfile = response.profile;

                onRegisterOrLoginSuccess();
            }
        }

        @Subscribe
        public void onAuthPinResponse(AuthPinResponse<Profile> authPinResponse) {
            CLog.v(TAG, "Dark onAuthPinResponse " + authPinResponse);

            if (authPinResponse.isSuccess) {
                // Unlike registration, a PIN login also propagates the profile right away.
                mProfile = authPinResponse.profile;

                onRegisterOrLoginSuccess();
                propagateProfileUpdates(authPinResponse.profile);
            }
        }

        @Subscribe
        public void onAuthStateChange(AuthStateChange stateChange) {
            CLog.v(TAG, "onAuthStateChange " + stateChange);

            boolean isFirstAuthentication = false;

            // First authentication means now is within INITIAL_LOGIN_TIMEOUT_SEC of the profile's
            // registration date. With 30 seconds, a user registered 12 seconds ago qualifies
            // (12000 ms is less than 30000 ms), and one registered a day ago does not. With no
            // profile or no registration date, the result is false.
            if (mProfile != null && mProfile.registrationDate != null) {
                long curTime = System.currentTimeMillis();
                long regTime = mProfile.registrationDate.getTime();

                if (curTime < regTime + INITIAL_LOGIN_TIMEOUT_SEC * 1000L) {
                    isFirstAuthentication = true;
                }
            }

            mFirstAuthenticationToggle = isFirstAuthentication;
            mFirstAuthentication = isFirstAuthentication;

            // Stored in Sp so shouldShowFirstDriveDialog can read the first-session state later.
            Sp.get().edit().putBoolean(PREF_IS_USER_FIRST_SESSION, mFirstAuthentication).apply();

            // A new user gets one extra request for each permission that is still missing.
            if (mFirstAuthentication) {
                if (!PermissionUtils.hasFullLocationPermissions(DwApp.this)) {
                    updateLocationPermissionRequestBalance(1);
                }
                if (!PermissionUtils.hasUserActivityPermissions(DwApp.this)) {
                    updateUserActivityPermissionRequestBalance(1);
                }
            }

            // Forces the drives API to fetch again after any auth change.
            DrivesApiHandler.mShouldForceFetch = true;

            // Switches on the enum's ordinal, so reordering AuthStateChange constants changes
            // behavior. Ordinal 0 is treated as signed in, 1 as signed out, and others are
            // ignored.
            switch (stateChange.ordinal()) {
                case 0:
                    // authenticated
                    handleSuccessAuthentication();
                    // Trends are requested on every signed-in event, even when
                    // handleSuccessAuthentication skips its body.
                    PassThroughManager.mManager.requestAppServerData(
                            PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
                    break;
                case 1: {
                    // deauthenticated: only do this if we were previously authenticated.
                    if (mIsAuthenticated) {
                        // Sign-out reset: first-authentication state and both permission balances
                        // return to new-user defaults before the caches, database, HTTP cache and
                        // feature data are wiped.
                        mFirstAuthentication = true;
                        mFirstAuthenticationToggle = false;
                        mLocationPermissionRequestBalance = 1;
                        mActivityPermissionRequestBalance = 1;
                        mIsAuthenticated = false;

                        clearImageCache();
                        getDataCache().clear();
                        deleteDatabaseOnLogout();
                        clearHttpCache();

                        if (enabledSummaries()) {
                            final DwApplication app = (DwApplication) getApplication();
                            app.getSummaryManager().clearData();
                        }

                        if (ConfigUtils.isDistractionContentEnabled(getApplication())) {
                            final DwApplication app = (DwApplication) getApplication();
                            app.getDistractionManager().clearData();
                        }

                        if (ConfigUtils.isMileageContentEnabled(DwApp.this)) {
                            DataCacheManager cacheManager = DataCacheManager.getDataCacheManagerInstance(getApplicationContext());
                            cacheManager.clearData();
                        }

                        // Note that on logout, we clear this shared preference
                        AppPrefs.get().edit().clear().apply();

                        // Sp is cleared too, so this store keeps nothing from the signed-out user.
                        Sp.get().edit().clear().apply();

                        // The screen after sign-out depends on the company config fetch. Success
                        // shows WelcomeFragment, after an optional warning dialog; failure shows
                        // MobileConfigErrorScreenFragment.
                        DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                                .fetchConfiguration(DwApp.this::onLogoutFetchConfigSuccess, DwApp.this::onLogoutFetchConfigFailure);
                        DwApplication.mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);

                        MarketingMaterialsManager.get(DwApp.this).localSaveAfterDeregister();
                        DwApplication.mClientConfigManager.resetDynamicConfig();
                        handleUserLogout();

                        if (mCachedVehicles != null) {
                            mCachedVehicles = null;
                        }
                    }
                }
                break;
            }
        }

        /**
         * Clear persisted Http cache
         */
        private void clearHttpCache() {
            // Any exception is caught and logged, so the rest of sign-out still runs.
            try {
                // Clear http cache
                DrivesApiHandler.getInstance().getPassThruRequestor(getApplicationContext()).clearHttpCache();
                CLog.i(TAG, null, "Http cache cleared", null);
            } catch (Exception e) {
                CLog.e(TAG, "Unable to clear http cache");
            }
        }

        /**
         * remove persisted db
         */
        private void deleteDatabaseOnLogout() {
            // Room does not allow clearAllTables on the main thread, so getting the database and
            // clearing it both run on an io thread.
            Disposable clearCacheDisposable = Single.fromCallable(() -> TripsDb.getDatabase(getApplication())).subscribeOn(Schedulers.io())
                    .subscribe((Consumer<TripsDb>) RoomDatabase::clearAllTables);

            // Tracked only while the composite is still open. Otherwise the wipe runs untracked.
            if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
                mAppCompositeDisposable.add(clearCacheDisposable);
            }
        }

        @Subscribe
        public void onTripListChanged(TripList tripList) {
            CLog.v(TAG, "onTripListChanged");

            // The v1 drives API is notified first, off the main thread.
            notifyDrivesApi(tripList.trips);

            // refresh the summaries every time.
            if (enabledSummaries()) {

                // With summaries on, the profile's summaries are refreshed and the adapter is
                // filled with the trips for the visible date. Otherwise the adapter shows the
                // whole list.
                if (mProfile != null) {
                    final DwApplication application = (DwApplication) getApplication();
                    application.getSummaryNetworkHandler().forceRefreshProfileId(mProfile.shortUserId);
                }

                final DwApplication app = (DwApplication) getApplication();
                app.getSummaryManager().onTripListChanged(tripList);
                updateTripAdapterWithFilteredList();
            } else {
                mTripAdapter.clear();

                if (tripList.trips.size() > 0) {
                    mTripAdapter.addAll(tripList.trips);
                }

                mTripAdapter.refresh();
                mTripAdapter.notifyDataSetChanged();
            }

            // Distraction data is updated in both cases when that content is enabled.
            if (ConfigUtils.isDistractionContentEnabled(getActivity())) {
                final DwApplication app = (DwApplication) getApplication();
                app.getDistractionManager().onTripListChanged(tripList);
            }
        }

        private void notifyDrivesApi(List<ProcessedTripSummary> tripSummaries) {
            // Applies only when the v1 API is in use.
            if (!((DwApplication) getApplication()).isV1ApiUsed()) {
                return;
            }

            Disposable notifyDrivesApiDisposable = Single.fromCallable(DrivesApiHandler::getInstance).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe((DrivesApiHandler mDrivesApiHandler) -> {
                        // mProfile is read when the job runs, so a sign-out in the meantime skips
                        // the notice.
                        if (mProfile != null) {
                            mDrivesApiHandler.onTripListChangedApp(tripSummaries, mProfile, getApplicationContext(), getApplication());
                        }
                    }, error -> Log.e(TAG, " error checking cache updates " + error.getMessage()));

            if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
                mAppCompositeDisposable.add(notifyDrivesApiDisposable);
            }
        }

        @Subscribe
        public void onVehiclesResponse(Vehicles vehicles) {
            CLog.v(TAG, "onVehiclesResponse " + vehicles);

            // A failed response keeps the previous cache. A null or empty vehicle list becomes a
            // new empty list, so getVehicles can tell "none" apart from "not loaded" (null).
            if (vehicles.isSuccess) {
                if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                    mCachedVehicles = new ArrayList<>();
                } else {
                    mCachedVehicles = vehicles.vehicles;
                }
            }
        }

        @Subscribe
        public void onNewVersionAvailable(ComparableVersion v) {
            CLog.i(TAG, null, "onNewVersionAvailable " + v, null);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity(), DwNotificationHelper.fetchNotificationChannelId())
                            .setSmallIcon(R.drawable.noti_bar_lollipop)
                            .setContentTitle(getString(R.string.update_title))
                            .setContentText(String.format(getString(R.string.update_to), getString(R.string.app_name),
                                    v));

            String packageName = getPackageName();
            // Tapping opens a market URI built from this package name. The PendingIntent uses
            // request code 0 with FLAG_UPDATE_CURRENT, so an existing intent is updated instead of
            // a new one being added.
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            PendingIntent intent = PendingIntent.getActivity(getActivity(), 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(intent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(UPDATE_NOTIFICATION, mBuilder.build());
        }

        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState bluetoothState) {
            CLog.v(TAG, "onBluetoothStateChanged " + bluetoothState);

            // A Bluetooth change can break the tag-scan requirement, so the lockout check runs
            // again. handlePermissionLockout keeps it from being shown twice.
            if (shouldShowLockout()) {
                handlePermissionLockout();
            }
        }
    }

    public View getWebView(String placeholder) {
        // Builds a view for the given markup through the lazily created client.
        return getWebView().buildWebView(placeholder);
    }

    public void showWebView(View webView, String tag) {
        getWebView().showWebView(webView, tag);
    }

    public void showWebView(View webView) {
        getWebView().showWebView(webView, null);
    }

    private DwWebViewClient getWebView() {
        // Created on first use and given an initial build with null content.
        if (mWebViewClient == null) {
            mWebViewClient = new DwWebViewClient(this);
            mWebViewClient.buildWebView(null);
        }

        return mWebViewClient;
    }

    public DataCache getDataCache() {
        DwApplication dwApp = (DwApplication) getApplication();
        return dwApp.mGlobalDataCache;
    }

    public void onLogoutFetchConfigSuccess(ClientConfiguration configuration) {
        // The sign-out warning dialog depends on a resource flag. The welcome screen opens either
        // way.
        if (getResources().getBoolean(R.bool.authStateChangeWarning)) {
            showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
        }

        showFragment("WelcomeFragment");
    }

    public void onLogoutFetchConfigFailure(Throwable source) {
        showFragment("MobileConfigErrorScreenFragment");
    }

    public boolean safetyReminderOnBackPressed() {
        // Unless opened from the More screen, record the safety reminder as shown
        if (!SafetyReminderFragment.IS_LAUNCHED_FROM_MORE_SCREEN) {
            SafetyReminderController.getInstance().setSafetyReminderLastShown(this);

            return false;
        }

        return true;
    }

    public void fetchServerTime() {
        // Makes a GET to the get_time path with the app configuration on an io thread and keeps
        // only the response headers.
        Disposable fetchServerTimeDisposable = Single.fromCallable(() -> {
                    Context context = getApplicationContext();
                    AppConfiguration cfg = (AppConfiguration) AppConfiguration.getConfiguration(context);
                    String path = "/mobile/v3/get_time";

                    return NetworkingUtils.retrieveResponseHeadersOfGetCall(path, cfg);
                }
        ).subscribeOn(Schedulers.io())
                .subscribe((Map<String, List<String>> headerMap) -> {
                    Set<Map.Entry<String, List<String>>> vals = headerMap.entrySet();

                    for (Map.Entry<String, List<String>> val : vals) {
                        // Matches the header name exactly and case-sensitively, and stores the
                        // first value as a long in AppPrefs under SERVER_TIMESTAMP. If the call
                        // fails nothing is stored, and any earlier timestamp stays in place.
                        if (val.getKey() != null && val.getKey().equals("X-Cmt-Timestamp") && val.getValue().size() > 0 && val.getValue().get(0) != null) {
                            AppPrefs.get().edit().putLong(SERVER_TIMESTAMP, Long.parseLong(val.getValue().get(0))).apply();
                        }
                    }
                }, (error) -> {
                    CLog.e(TAG, "Unable to retrieve the server timestamp, so device timestamp will be considered as the current timestamp");
                });

        if (mAppCompositeDisposable != null && !mAppCompositeDisposable.isDisposed()) {
            mAppCompositeDisposable.add(fetchServerTimeDisposable);
        }
    }

    public void fillBadge(int pos, List<Badge> badges, final ImageView imgView) {
        // A missing badge gets the no-data image and no click handler. That covers a null list, an
        // index out of range (pos 3 with three badges) or a null entry.
        if (badges == null || badges.size() <= pos || badges.get(pos) == null) {
            RequestCreator creator = Picasso.with(this).load(R.drawable.achievement_no_data);
            creator.tag(TAG);
            creator.into(imgView, null);
            imgView.setOnClickListener(null);
        } else {
            final Badge badge = badges.get(pos);
            MarketingMaterialsManager.get(DwApp.this).fill(badge);

            // Unachieved badges load no image here but still get the click handler below.
            if (badge.isAchieved()) {
                RequestCreator creator1 = Picasso.with(this).load(badge.achievedUrl);
                creator1.tag(TAG);
                creator1.fit();
                creator1.into(imgView, null);
            }

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getSupportFragmentManager();
                    // The dialog is shown and also posted on the bus, so subscribers can react to
                    // it.
                    DialogFragment dialog = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, badge.isAchieved(), getApplicationContext(), getModel(), false);
                    dialog.show(fm, TAG);
                    BusProvider.bus.post(dialog);
                }
            });
        }
    }

    public void setSPAndShowInviteDriversIfRequired(boolean initialLaunch) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        // Unless the feature is limited to primary policy holders, the flag is stored as true and
        // members load at once.
        if (!ConfigUtils.isSubConfigEnabled(getString(R.string.mobile_config_key_enable_invite_drivers), "restrict_to_primary_policy_holder", false)) {
            editor.putBoolean(PREF_SHOULD_SHOW_INVITE_DRIVERS, true).apply();
            loadPolicyMembers(initialLaunch);
            return;
        }

        final Context context = this;

        // When limited, the core profile decides. Only a profile whose raw JSON has
        // policy_holder_type equal to "PRIMARY" in any case qualifies.
        UserManager.get(context).getProfile(new OnNextObserver<CoreProfile>() {
            @Override
            public void onNext(CoreProfile coreProfile) {
                try {
                    String rawBodyString = "";

                    if (coreProfile.rawBody != null) {
                        rawBodyString = coreProfile.rawBody;
                    }

                    // A missing raw body becomes an empty string, which throws JSONException. That
                    // leaves the flag unchanged and, on the initial launch, opens TabFragment.
                    JSONObject jsonObject = new JSONObject(rawBodyString);

                    if (jsonObject.has("policy_holder_type") && jsonObject.getString("policy_holder_type").equalsIgnoreCase("PRIMARY")) {
                        editor.putBoolean(PREF_SHOULD_SHOW_INVITE_DRIVERS, true).apply();
                        loadPolicyMembers(initialLaunch);
                    } else {
                        // Non-primary users get the flag set to false, so onResume does not check
                        // them again.
                        editor.putBoolean(PREF_SHOULD_SHOW_INVITE_DRIVERS, false).apply();

                        if (initialLaunch) {
                            showFragment("TabFragment");
                        }
                    }
                } catch (JSONException e) {
                    CLog.e(TAG, "Unable to parse profile string to JSON object", e);

                    if (initialLaunch) {
                        showFragment("TabFragment");
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                CLog.e(TAG, "Failed to fetch user profile", error);

                // A profile fetch error only changes the screen on the initial launch.
                if (initialLaunch) {
                    showFragment("TabFragment");
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        mSocialFeatures.onStop();
        CLog.v(TAG, "onStop");

        // Unregisters the bus handlers, so events posted while stopped do not reach this activity.
        BusProvider.bus.unregister(mSubscriber);

        // Counts one app open per onStop.
        int appOpenCount = AppPrefs.get().getInt(APP_OPEN_COUNT, 0);
        AppPrefs.get().edit().putInt(APP_OPEN_COUNT, appOpenCount + 1).apply();

        final SharedPreferences p = Sp.get(this);
        // Sets the battery lockout flag back to true, so the check can show the screen again on
        // the next resume.
        p.edit().putBoolean(PREF_SHOW_BATTERY_OPTIMIZATION_LOCKOUT, true).apply();

        AppExperienceManager appExperienceManager = new AppExperienceManager(this);
        appExperienceManager.updateAppUsageStatistics();

        // Refreshes the stored server timestamp each time the app leaves the foreground.
        fetchServerTime();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering first means profile and auth events triggered by the loads below reach the
        // Subscriber.
        BusProvider.bus.register(mSubscriber);
        // Syncs the flag from the model, so a session that is already signed in skips the
        // handleSuccessAuthentication body later.
        mIsAuthenticated = getModel().isAuthenticated();
        CLog.v(TAG, "isAuthenticated=" + mIsAuthenticated);

        if (mIsAuthenticated) {
            addUserIdToTracking();
            PassThroughManager.mManager.requestAppServerData(
                    PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
        }

        mSocialFeatures.onStart();
        mModel.getAccountManager().loadProfile();

        if (mModel.isAuthenticated()) {
            mModel.getScoreManager().pullDrivingTips(Delay.OK, null);
            // Discounts are polled with the profile already held. A newer one from loadProfile
            // arrives later through onProfileChanged.
            fetchDiscountData(mProfile);
        }
        // The cache manager, summaries and banner manager are refreshed on every start.
        mCacheManager = DataCacheManager.getDataCacheManagerInstance(getApplicationContext());
        requestSummaryData();
        loadBanners();
    }

    @Override
    public void onResume() {
        super.onResume();

        getNotificationHelper().cancelNotificationsOnAppForegrounding();

        mSocialFeatures.activateApp();

        if (isAuthenticated()) {
            getModel().getTripManager().loadTripList();
            getModel().getTripManager().pullTripList(Delay.OK, null);
            getModel().getTripManager().pullTripLabels(Delay.OK, null);

            // Invite-drivers eligibility is checked only until the flag exists in preferences, and
            // it never changes screens from here.
            if (getResources().getBoolean(R.bool.isInviteDriversEnabled)
                    && !getSharedPreferences().contains(PREF_SHOULD_SHOW_INVITE_DRIVERS)) {
                setSPAndShowInviteDriversIfRequired(false);
            }
        }

        if (mData != null) {
            // A pending launch deep link is handled once and then forgotten.
            handleLink(mData);
            mData = null;
        }

        setFirebaseId();

        setupImpactDetection();

        // The three screens are mutually exclusive and checked in priority order: activity
        // onboarding, then the permission lockout, then battery optimization.
        if (activityOnboardingNotComplete()) {
            showActivityPermissionFragment();
        } else if (shouldShowLockout()) {
            handlePermissionLockout();
        } else if (shouldShowBatteryOptimizationLockout()) {
            showBatteryOptimizationScreen(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SKIP_ENABLE_TAG_PROMPT = false;

        // Ends the impact subscription that onResume created.
        if (impactDisposable != null) {
            impactDisposable.dispose();
        }

        // Sets the restriction lockout flag back to true each time the activity pauses.
        Sp.get(this).edit().putBoolean(PREF_SHOW_RESTRICTION_LOCKOUT, true).apply();
    }

    private void setupPicasso() {
        // build a single picasso with our settings, then set it to be the singleton.
        try {
            // 3 megabytes
            LruCache cache = new LruCache(3 * 1024 * 1024);

            Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).memoryCache(cache)
                    .indicatorsEnabled(getModel().getConfiguration().isReleaseMode() ? false : true).loggingEnabled(false).build());

            mPicassoCache = cache;
        } catch (IllegalStateException e) {
            // singleton already set
            CLog.v(TAG, "setupPicasso: already done");
        }
    }

    public void addUserIdToTracking() {
        // Skipped when crash reporting is disabled. Only a positive user id is sent.
        if (!((DwApplication) getApplicationContext()).isCrashlyticsEnabled()) return;

        long userId = mUserManager.getUserID();

        if (userId > 0) {
            FirebaseCrashlytics.getInstance().setUserId("" + userId);
        }
    }

    public void setDefaultIsMilesPreferred() {
        MilesKmPreference defaultMilesKmPref = MilesKmPreference.LOCALE;
        // Resource value 1 forces kilometres, 2 forces miles, and anything else follows the
        // locale. A US default locale gets miles; a device with a Canadian locale gets kilometres.
        int defaultPref = getResources().getInteger(R.integer.localeKmMilesDefault);

        if (defaultPref == 1) {
            defaultMilesKmPref = MilesKmPreference.KM;
        } else if (defaultPref == 2) {
            defaultMilesKmPref = MilesKmPreference.MILES;
        }

        boolean milesPreferred;

        switch (defaultMilesKmPref) {
            case KM:
                milesPreferred = false;
                break;
            case MILES:
                milesPreferred = true;
                break;
            case LOCALE:
                if ("US".equals((Locale.getDefault().getCountry()))) {
                    milesPreferred = true;
                } else {
                    milesPreferred = false;  //defaulting to km outside the US
                }
                break;
            default:
                milesPreferred = false;
                break;
        }

        setShowMilesPreference(milesPreferred);

        CLog.i(TAG, null, "setDefaultIsMilesPreferred " + milesPreferred, null);
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    public void setFirebaseId() {
        // Prefers a token saved under FIREBASE_TOKEN in AppPrefs and falls back to the
        // FirebaseInstanceId token. A null result is only logged, and nothing is sent to the
        // device settings.
        final String saved = AppPrefs.get().getString("FIREBASE_TOKEN", null);
        String token = saved;

        final String suffix;

        if (saved == null) {
            token = FirebaseInstanceId.getInstance().getToken();
            suffix = "fii"; // fcm instance id
        } else {
            suffix = "prf"; // saved preference
        }
        if (token == null) {
            Log.w(TAG, "setFirebaseId: none found");
        } else {
            getModel().getDeviceSettingsManager().setFirebaseId(token);
        }
    }

    public boolean facebookIsLoggedIn() {
        return isFacebookEnabled() && mSocialFeatures.isFacebookLoggedIn();
    }

    public boolean isFacebookInviteFriendsEnabled() {
        return getResources().getBoolean(R.bool.isFacebookInviteFriendsEnabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the social features after the parent has handled it.
        mSocialFeatures.onActivityResult(requestCode, resultCode, data);
    }

    public void loginWithFacebook() {
        mSocialFeatures.loginWithFacebook();
    }

    public SocialFeatures getSocialFeatures() {
        return mSocialFeatures;
    }

    public void updateWebViewHTML(View webView, String html) {
        getWebView().setHtml(webView, html);
    }

    private void loadBanners() {
        // Reads the resource ids from the app_banners typed array, using -1 for entries that are
        // not resources. The array is recycled, and a new EngagementBannerManager is built on each
        // onStart.
        TypedArray bannerTypedArray = getResources().obtainTypedArray(R.array.app_banners);
        List<Integer> banners = new ArrayList<>();

        for (int i = 0; i < bannerTypedArray.length(); i++) {
            banners.add(bannerTypedArray.getResourceId(i, -1));
        }

        bannerTypedArray.recycle();
        engagementBannerManager = new EngagementBannerManager(this, banners);
    }

    @Override
    public void onTrimMemory(int level) {
        // Level 20 only runs a GC and returns. Levels 15 and 80 run a GC and then the full trim
        // below. Levels 5, 10, 40 and 60 go straight to the full trim. Any other level is logged
        // and ignored.
        switch (level) {
            case 20:
                CLog.v(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN");
                System.gc();
                return;

            case 15:
            case 80:
                System.gc();
                break;

            case 5:
            case 10:
            case 40: // running low
            case 60: // running critically low
                break;

            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level, null);
                return;
        }

        // trim all our stuff
        CLog.v(TAG, "onTrimMemory " + level);

        // The Picasso cache is cleared only when this instance created it.
        if (mPicassoCache != null) {
            mPicassoCache.clear();
        }

        getResources().flushLayoutCache();
        System.gc();
    }

    public AppAnalyticsLogger getAnalyticsLogger() {
        // Creates the logger lazily. onRequestPermissionsResult reads the field directly, so it
        // expects this getter to have been called at least once before.
        if (analyticsLogger == null)
            analyticsLogger = new AppAnalyticsLogger(this);

        return analyticsLogger;
    }

    public BannerUtils getBannerUtils() {
        if (bannerUtils == null) {
            bannerUtils = new BannerUtils(this);
        }

        return bannerUtils;
    }

    public void setLocationPermissionRequestScreen(AppAnalyticsScreen locationPermissionRequestScreen) {
        this.locationPermissionRequestScreen = locationPermissionRequestScreen;
    }

    private void requestSummaryData() {
        // Sets up the summary network handler when summaries or distraction content are on.
        // Summaries are requested only once a profile is known.
        if (enabledSummaries() || ConfigUtils.isDistractionContentEnabled(this)) {
            final DwApplication app = (DwApplication) getApplication();
            app.initSummaryNetworkHandler();
            if (mProfile != null) {
                app.getSummaryNetworkHandler().requestSummaries(mProfile.shortUserId);
            }
        }
    }

    public void cleanFirstAuthenticationToggle() {
        // Ends the first-authentication grace used by shouldShowLockout and leaves
        // mFirstAuthentication unchanged.
        mFirstAuthenticationToggle = false;
    }

    public boolean getFirstAuthenticationToggle() {
        return mFirstAuthenticationToggle;
    }

    public boolean isFirstDriveRewardDialogEnabled() {

        // True when the first drive reward config parses into a FirstDriveRewardConfig model.
        return ConfigUtils.modelFromConfig(DwApp.this, FirstDriveRewardConfig.class, R.string.mobile_config_key_first_drive_reward) != null;
    }

    public void onLegacyBannerStateChange(boolean newState) {
        // Emits to current subscribers only. Nothing is stored for later ones.
        legacyBannerStateSubject.onNext(newState);
    }

    public Observable<Boolean> observableLegacyBannerState() {
        return legacyBannerStateSubject;
    }

    public boolean isBetaApiMigrationEnabled() {
        // Uses the same v1 check that notifyDrivesApi uses.
        return ((DwApplication) getApplication()).isV1ApiUsed();
    }
}
