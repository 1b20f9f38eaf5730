/*
 * Shows one trip on a Google Map with its summary, star ratings, score breakdown and tappable
 * events, and lets the user move to neighbouring trips, relabel the trip, share a screenshot and
 * send event feedback. showTrip fills the summary views; doInBackgroundAsync then rebuilds
 * markers, issues and lines from stored map data on an IO thread. On the main thread,
 * updateProgress sets latLngBounds and then onPostExecute draws and fits the camera. Touching the
 * map enters an interactive mode with gestures and issue arrows, and back or the event card leaves
 * it. Trip order comes from the bus TripList or the day-filtered SummaryManager list.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.DrivesApiHandler;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.MapScoredTripV1;
import com.talvario.drivewell.api.pojo.MapWayPointV1;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.interfaces.ForceRefreshDrive;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.drivewell.util.Utils;
import com.talvario.drivewell.widgets.ProfileCard;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackCamera;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapSecondaryLineType;
import com.talvario.sdk.types.MapTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ForceRefreshDrive so that a forced re-download of the drive can redraw it through
 * handleForceRefresh. doInBackgroundAsync writes markers, issues, lines,
 * allSpeedingDistractionMarkers, trip and driveDetails from an IO thread. onPostExecute and the
 * issue navigation methods then read those fields on the main thread.
 */
public class TripDetailActivity extends AppModelActivity implements ForceRefreshDrive {
    /**
     * Indexes into the lines array, one MultiLineSegment per kind: plain route, distraction,
     * speeding and estimated track. LINE_SEGMENT_TYPES is both the array length (4) and, in
     * addLine and getOutlineColor, a fifth pseudo index that selects the interior colour for the
     * second pass over distraction segments.
     */
    public static final int ROUTE_INDEX = 0;
    public static final int DISTRACTION_INDEX = 1;
    public static final int SPEEDING_INDEX = 2;
    public static final int ESTIMATED_INDEX = 3;
    public static final int LINE_SEGMENT_TYPES = 4;

    /**
     * SharedPreferences flag that shouldAllowLabelling reads and then clears, so the labelling tip
     * dialog appears once until the preference is reset. It counts as true when absent.
     */
    public static final String PREF_KEY_SHOULD_SHOW_TRIP_LABEL_TIP_DIALOG = "PREF_KEY_SHOULD_SHOW_TRIP_LABEL_TIP_DIALOG";
    /**
     * Kilometres-to-miles factor applied to speeds when isMilesPreferred, so 100 km/h becomes 62.1
     * mph. MPH_KPH_CONSTANT goes the other way for typed feedback: 30 mph becomes 48.28 km/h.
     */
    public static final double KMS_TO_MILES_CONSTANT = 0.621371;
    public static final double MPH_KPH_CONSTANT = 1.609344;

    public static final String TAG = "TripDetailActivity";

    /**
     * Intent extra keys. TRIP_ARG must hold the ProcessedTripSummary to show, because onCreate
     * reads it unconditionally. FILTER_BY_DAY_ARG makes left/right navigation walk the
     * SummaryManager's visible-date list instead of the full TripList.
     */
    public static final String TRIP_ARG = "processedTripSummary";
    public static final String FILTER_BY_DAY_ARG = "filterByDay";

    public static final int CAMERA_SCROLL_SLOW = 750;	    // in ms
    public static final int CAMERA_SCROLL_QUICK = 250;
    public static final int CAMERA_ZOOM_PADDING = 100;
    /**
     * After the tap that enters interactive mode, map gestures are switched on only this many
     * milliseconds later, through mHandler.
     */
    public static final int ENABLE_GESTURES_DELAY_MS = 500;

    /**
     * Screen identity reported to analyticsLogger, as shown on resume and hidden on pause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TRIP_DETAILS;
    /**
     * Subscription for the map parse started by showTrip. disposeRequestsIfRequired disposes it
     * when another trip is shown or the activity is destroyed, so a stale parse does not reach
     * onPostExecute.
     */
    public Disposable mMapParsingDisposable;

    /**
     * Otto event-bus receiver, kept as its own object so onStart and onStop can register and
     * unregister it. Its handlers react to a new trip list, a loaded profile and a changed
     * transport label.
     */
    private class Subscriber {
        /**
         * Stores the new list and finds the shown trip in it to set mTripListPosition. In day mode
         * the index is taken from SummaryManager.getTripsForVisibleDate, because swipes in that
         * mode index the filtered list. When the trip is not found, or the list is empty, the
         * previous position and arrow visibility stay as they were.
         */
        @Subscribe
        public void onTripListChanged(TripList tripList) {
            if (filterByDay) {
                SummaryManager summaryManager =
                        ((DwApplication) getApplication()).getSummaryManager();

                List<ProcessedTripSummary> filteredList = summaryManager.getTripsForVisibleDate();

                TripDetailActivity.this.tripList = tripList;

                if (filteredList.size() > 0) {
                    for (ProcessedTripSummary summary : filteredList) {
                        if (summary.equals(mProcessedTripSummary)) {
                            // indexOf compares with equals like the loop does, so the first equal
                            // summary wins. A match at element 2 of a 5-trip day list sets
                            // position 2 and shows both arrows.
                            mTripListPosition = filteredList.indexOf(summary);
                            updateTripNavigationButtonVisibilityForDay(filteredList);
                            break;
                        }
                    }
                }
            } else {
                TripDetailActivity.this.tripList = tripList;

                // A null list is still stored in tripList; updateTripNavigationButtonVisibility
                // returns early when it is null.
                if (tripList != null && tripList.trips.size() > 0) {
                    for (int i = 0; i < tripList.trips.size(); i++) {
                        if (tripList.trips.get(i).equals(mProcessedTripSummary)) {
                            mTripListPosition = i;
                            updateTripNavigationButtonVisibility();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Keeps the profile only when it is cached or loaded successfully, so an unsuccessful
         * reload does not replace a usable one. showFeedbackDialog requests such reloads.
         */
        @Subscribe
        public void onProfileLoaded(Profile profile) {
            if (profile.isCached() || profile.isSuccess) {
                mProfile = profile;
            }
        }

        /**
         * Runs after the trip's transport label changes. Driver and driver-without-distraction
         * count as scored, which updateScoreBreakdown uses to decide on the footer. The caption is
         * looked up in the string array by the mode's ordinal, so that array must list the modes
         * in enum order. The static mShouldForceFetch flag on DrivesApiHandler is raised as well.
         */
        @Subscribe
        public void onTransportModeChanged(com.talvario.sdk.types.UserTransportationMode userTransportationMode) {
            mIsScored = userTransportationMode == com.talvario.sdk.types.UserTransportationMode.DRIVER ||
                    userTransportationMode == com.talvario.sdk.types.UserTransportationMode.DRIVER_NO_DISTRACTION;
            updateScoreBreakdown();
            ((ImageView) mTripClassificationButton.findViewById(R.id.imgb_classification))
                    .setImageResource(mTripAdapter.getImageResId(userTransportationMode, true));
            mClassificationDesc.setText(TripDetailActivity.this.userTransportationMode[userTransportationMode.ordinal()]);
            DrivesApiHandler.mShouldForceFetch = true;
        }
    }

    /**
     * Single receiver instance. mIsLocalBusRegistered records whether it is on the bus, so onStart
     * and onStop never register or unregister it twice in a row.
     */
    public Subscriber mSubscriber = new Subscriber();
    public boolean mIsLocalBusRegistered = false;

    /**
     * True when the activity was launched with FILTER_BY_DAY_ARG; onCreate reads it from the
     * intent.
     */
    public boolean filterByDay = false;
    public Toolbar mToolbar;
    public TripAdapter mTripAdapter;
    /**
     * Index of the shown trip in tripList.trips, or in the day-filtered list when filterByDay is
     * set. It starts at 0 and is corrected when a TripList containing the trip arrives on the bus.
     * onSwipeRight treats -1 as 0.
     */
    public int mTripListPosition = 0;
    /**
     * Maps each MarkerOptions built during parsing to the Marker the map created from it. Click
     * handlers use it to go from a DisplayIssue's options back to the live marker, and
     * stopInteractiveMode uses it to close every info window.
     */
    public Map<MarkerOptions, Marker> mMarkerMap = new HashMap<>();
    public ImageView mNavigationLeft;
    public ImageView mNavigationRight;
    public RelativeLayout mCenterMapButton;

    /**
     * Set to true once setVisibleCoordinateBounds has been asked to fit the camera.
     */
    public boolean mPositionedCamera;

    /**
     * Filled asynchronously by getMapAsync in removeAllAnnotations or showTrip, and null until
     * then. addLine draws on it directly.
     */
    public GoogleMap mMap = null;
    public SupportMapFragment mapFragment = null;
    public RatingBar mRatingBar, mRatingBarLow, mRatingBarMedium;
    public ScoreBreakdownAdapter scoreBreakdownAdapter;
    public TextView mClassificationDesc;
    public ViewGroup mTransparentLayer;
    public View mPoweredBy;
    public View mTripLabelTipDialogOverlay;

    /**
     * V1-API drive record for the shown trip, read from the local database by doInBackgroundAsync
     * when V1 migration is on. onPostExecute hands it to the score breakdown adapter, and it may
     * be null.
     */
    public DriveDetailsNew driveDetails;
    /**
     * Trip selected for display. It is set from the intent in onCreate, replaced by the swipe
     * handlers and read by showTrip. The field trip instead holds the summary most recently parsed
     * by doInBackgroundAsync.
     */
    public ProcessedTripSummary mProcessedTripSummary;

    public RelativeLayout mMainLayout;

    public AppAnalyticsLogger analyticsLogger;

    /**
     * Lazily created database access for V1 drive details. mIsBetaV1MigrationEnabled mirrors
     * DwApplication.isV1ApiUsed and is refreshed in onCreate and onResume. It picks between the V1
     * and SDK data paths for completed trips.
     */
    public DbAccessLayer mDatabaseAccessLayer;
    public boolean mIsBetaV1MigrationEnabled = true;

    /**
     * Created on the main thread in onMapActivityCreated. The only thing it carries is the delayed
     * mEnableGestures runnable.
     */
    public Handler mHandler;

    /**
     * One navigable issue on the map: its event type, timestamp in epoch milliseconds, the marker
     * options it belongs to, and a magnitude used to rank inferred issues. Explicit events get
     * magnitude 1.0. Inferred speeding or distraction gets max speed divided by the speed limit,
     * so a higher value means a stronger issue.
     */
    protected static class DisplayIssue implements Comparable<DisplayIssue> {
        public final MapEventType eventType;
        public final long ts;
        public double magnitude = 1.0;
        public MarkerOptions marker;
        /**
         * Raw numeric event type. It is set only for events on the V1 path and is otherwise null.
         */
        public Integer rawEventType;

        public DisplayIssue(MapEventType eventType, long ts, MarkerOptions marker, double magnitude) {
            this.eventType = eventType;
            this.ts = ts;
            this.marker = marker;
            this.magnitude = magnitude;
        }

        /**
         * Two issues are equal when they wrap the same marker options and event type; magnitude
         * and timestamp are ignored. issues.contains in showIssue relies on this. The argument
         * must be a DisplayIssue for the cast to succeed.
         */
        @Override
        public boolean equals(Object o) {
            DisplayIssue di = (DisplayIssue) o;
            return marker.equals(di.marker) && eventType == di.eventType;
        }

        /**
         * Magnitudes 1.1, 1.4 and 1.2 therefore sort as 1.4, 1.2, 1.1, which lets the map builders
         * take the strongest entries from the front of a sorted list.
         */
        @Override
        public int compareTo(DisplayIssue rhs) {
            // greater than returns -1 so that this sorts from high to low
            if (this.magnitude > rhs.magnitude) {
                return -1;
            } else if (this.magnitude == rhs.magnitude) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * addIssue calls this so that a stronger nearby issue can take over this entry's marker
         * and magnitude. The final type and timestamp of the entry stay unchanged.
         */
        public void set(MarkerOptions marker, double magnitude) {
            this.marker = marker;
            this.magnitude = magnitude;
        }

        public Integer getRawEventType() {
            return rawEventType;
        }

        public void setRawEventType(Integer rawEventType) {
            this.rawEventType = rawEventType;
        }
    }

    public ViewGroup mFooterAnimated;
    public ViewGroup mMapTripSummaryContainer;
    public ViewGroup mDriveEventInfoContainer;
    public ViewGroup mDriveEventInfoLayout;
    public ViewGroup mCategoryRatingContainer;
    public ViewGroup mTripSummary;
    public TextView mEventDescription;
    public TextView mEventNumber;
    public RatingBar mCategoryRating, mCategoryRatingLow, mCategoryRatingMedium;
    public TextView mEventName;
    public View mTripClassificationButton;
    public ImageView mNextMarkerLeft;
    public ImageView mNextMarkerRight;

    public Marker currentMarker;
    public List<MarkerOptions> markers;
    public Map<Integer, Bitmap> mIconCache = new HashMap<>();
    public List<DisplayIssue> issues;
    public MultiLineSegment[] lines;

    /**
     * Collects the map points for one kind of highlighted track as several polylines. Each point
     * is added with its waypoint index: a consecutive index extends the current polyline and any
     * gap starts a new one. For example, add(3,a), add(4,b), add(7,c) yields [[a,b],[c]]. addLine
     * appends a whole prebuilt list as its own polyline.
     */
    private static class MultiLineSegment {
        // Using a list of a list, so you can add points in any order;
        // it will consolidate them into the appropriate lines
        public List<LatLng> line = null;
        /**
         * Every polyline list collected so far. The activity's addLine reports a kind as drawn
         * when this holds at least one entry, even an empty one.
         */
        public List<List<LatLng>> lines = new ArrayList<List<LatLng>>();
        public int color = 0;
        public int width = 0;
        public int zIndex = 10;
        /**
         * Waypoint index of the last added point. The first add always opens a polyline because
         * line is still null.
         */
        public int index = -1;

        /**
         * Opens a new polyline when none exists or when i does not directly follow the last index,
         * then records i. Callers add the previous waypoint as i - 1 just before the first point
         * of a run. That lead-in point and the point at i therefore share one polyline, so the
         * coloured run starts where the colour changes.
         */
        public void add(int i, LatLng pt) {
            if (line == null || i != index + 1) {
                line = new ArrayList<LatLng>();
                lines.add(line);
            }
            line.add(pt);
            index = i;
        }

        public void addLine(List<LatLng> line) {
            lines.add(line);
        }

        /**
         * Adds one polyline per collected list, using the current colour and width. Calling it
         * twice draws the same geometry twice; addLine does this for the two-colour distraction
         * track.
         */
        public void addToMap(GoogleMap map) {
            for (int i = 0; i < lines.size(); i++) {
                List<LatLng> line = lines.get(i);
                PolylineOptions opts = new PolylineOptions();
                opts.color(color);
                opts.width(width);
                opts.addAll(line);
                map.addPolyline(opts);
            }
        }

        public void setColor(int c) {
            color = c;
        }

        public void setWidth(int w) {
            width = w;
        }

        public void setzIndex(int zIndex) {
            this.zIndex = zIndex;
        }
    }

    /**
     * Every inferred speeding or distraction issue created during parsing, kept before addIssue
     * merges nearby ones. The marker click handler falls back to this set, so tapping a marker
     * that did not make the numbered list still shows its details.
     */
    public HashSet<DisplayIssue> allSpeedingDistractionMarkers;
    /**
     * Position in issues used by the next and previous arrows. It is reset to 0 for each parse and
     * wraps at both ends.
     */
    public int mDisplayIssueIndex;

    public TripList tripList;
    // the trip currently being displayed
    public ProcessedTripSummary trip;
    /**
     * True while the map is in interactive mode. startInteractiveMode and stopInteractiveMode
     * return early when it already has the value they would set.
     */
    public boolean mIsInteractiveMode = false;
    // true for trips labelled as driver that are complete
    public boolean mIsScored = false;
    /**
     * Formatter for event and waypoint times in marker snippets, obtained from ConfigUtils in
     * onMapActivityCreated.
     */
    public DateFormat mTimeFormatter;

    /**
     * Resource and config flags read in onCreate or onMapActivityCreated. mShouldSuppressAllEvents
     * is read only by addLine, where it replaces the estimated-track colour with the route colour.
     * showSpeedingPopupWithoutSpeedLimit selects the speeding text and marketing key without a
     * limit. The premium flag changes distraction titles and texts.
     */
    public boolean mShouldShowScoreCard;
    public boolean mShouldSuppressAllEvents;
    public boolean showSpeedingPopupWithoutSpeedLimit;
    public boolean isPremiumDistractionEventsDisplayEnabled;
    public MapDataReader mReader;
    /**
     * Captions for the transport modes, indexed by UserTransportationMode ordinal.
     */
    public String[] userTransportationMode;
    public Model mModel;
    /**
     * Fallback box size in pixels. It is used when a computed width or height is not positive, and
     * again as a last resort when fitting the camera throws.
     */
    public int MIN_WIDTH_MAP = 20;
    public int MIN_HEIGHT_MAP = 20;

    /**
     * Trip bounds that updateProgress computes before each onPostExecute. The centre-map button
     * fits the camera to these bounds again.
     */
    public LatLngBounds latLngBounds;
    /**
     * True between onResume and onPause. When it is false, updateProgress and onPostExecute stop
     * early and the info-window handler only logs, so a parse that finishes in the background
     * leaves the map alone.
     */
    public boolean mIsForeground;
    public MarketingMaterialsManager mMarketing;
    public FirebaseLogger mFirebaseAnalytics;
    /**
     * Cached descriptor returned by getTransparentIcon and shared by speeding, phone-motion and
     * inferred markers.
     */
    public BitmapDescriptor mTransparentIcon;
    public SummaryManager summaryManager;
    /**
     * Size of the transparent overlay, updated by a global layout listener. Both values are zero
     * until the first layout, in which case the fallback camera fit clamps to MIN_WIDTH_MAP and
     * MIN_HEIGHT_MAP.
     */
    public int mWidth = 0, mHeight = 0;

    /**
     * Marker details attached to a feedback request. A marker tap or zoomToIssue's arrival at the
     * issue sets it, and both clear it first so an earlier marker is not sent.
     */
    public MapFeedbackMarker mapFeedbackMarker;
    /**
     * Issue most recently passed to showIssue. It selects the feedback dialog's title, the
     * marketing text and the event type sent with feedback. showFeedbackDialog does nothing while
     * it is null.
     */
    public DisplayIssue mLastIssueShown;

    /**
     * Registers the bus receiver while the activity is started; the flag keeps each registration
     * paired with onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mIsLocalBusRegistered) {
            BusProvider.bus.register(mSubscriber);
            mIsLocalBusRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mIsLocalBusRegistered) {
            BusProvider.bus.unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    /**
     * Order matters here. The layout must be set before any findViewById. mapFragment must be
     * found before onMapActivityCreated, because removeAllAnnotations asks it for the map while
     * mMap is still null. The trip from TRIP_ARG goes into the adapter here, but nothing is drawn
     * until onResume calls showTrip.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_new);

        mModel = getModel();
        updateToolbar();

        mMarketing = MarketingMaterialsManager.get(this);

        updateBetaV1MigrationEnabled();

        userTransportationMode = getResources().getStringArray(R.array.user_transportation_modes_2);
        analyticsLogger = new AppAnalyticsLogger(this);

        // setup profile card from brandings if they are enabled
        if (ConfigUtils.isBrandingFeatureEnabled(this, BrandingFeatures.BRANDING)) {
            ProfileCard profileCard = (ProfileCard) findViewById(R.id.profile_card_view);
            if (profileCard != null) {
                profileCard.setVisibility(View.VISIBLE);
                profileCard.showBackground(this, mProfile);
            }
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        initDbLayer((DwApplication) this.getApplication());

        mFirebaseAnalytics = FirebaseLogger.newInstance(getApplicationContext());

        mShouldShowScoreCard = getResources().getBoolean(R.bool.shouldDisplayTripsRating);
        mShouldSuppressAllEvents = getResources().getBoolean(R.bool.suppress_all_events);
        mTripAdapter = getTripAdapter();

        // getExtras() must be non-null, so the activity has to be started with TRIP_ARG set.
        mProcessedTripSummary = getIntent().getExtras().getParcelable(TRIP_ARG);
        mTripAdapter.add(mProcessedTripSummary);

        // init things that do not depend on the trip
        onMapActivityCreated();

        // Read after onMapActivityCreated, which does not use it. The swipe and bus handlers
        // consult it later.
        filterByDay = getIntent().getBooleanExtra(FILTER_BY_DAY_ARG, false);
        summaryManager = ((DwApplication) getApplication()).getSummaryManager();
    }

    /**
     * Leaving the screen ends interactive mode, so the summary layout is restored on return.
     * Clearing mIsForeground makes any parse that completes meanwhile skip drawing.
     */
    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
        mIsForeground = false;
        stopInteractiveMode();
    }

    /**
     * Each resume reloads the trip list, whose arrival on the bus fixes the navigation position.
     * It also redraws the current trip from scratch through showTrip.
     */
    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        updateBetaV1MigrationEnabled();

        getModel().getTripManager().loadTripList();

        mIsForeground = true;

        // keep the summary above the map
        mMapTripSummaryContainer.bringToFront();

        showTrip(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Disposes a pending map parse so its result is not delivered to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeRequestsIfRequired();
    }

    /**
     * Installs the layout's toolbar as the action bar with an up arrow, and returns without
     * changes when the layout has none.
     */
    private void updateToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar == null) {
            return;
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Re-read on every resume so that a change of API mode in the application applies to the next
     * parse.
     */
    private void updateBetaV1MigrationEnabled() {
        boolean isV1ApiUsed = ((DwApplication) getApplication()).isV1ApiUsed();
        mIsBetaV1MigrationEnabled = isV1ApiUsed;
    }

    /**
     * Creates the database layer on the first call; later calls keep the existing instance.
     */
    private void initDbLayer(DwApplication application) {
        if (mDatabaseAccessLayer == null) {
            mDatabaseAccessLayer = new DbAccessLayer(application);
        }
    }

    /**
     * Binds the views and view-based settings that do not depend on which trip is shown, so it
     * runs once from onCreate rather than per trip. It also clears the map, creates the
     * MapDataReader used by doInBackgroundAsync, wires the arrows to onSwipeLeft and onSwipeRight,
     * and starts tracking the overlay size used by the fallback camera fit.
     */
    public void onMapActivityCreated() {
        CLog.v(TAG, "onMapActivityCreated");
        // The no-argument Handler binds to the calling thread's looper, so the delayed gesture
        // runnable runs on the main thread.
        mHandler = new Handler();
        mMainLayout = (RelativeLayout) findViewById(R.id.mapTripLayout);

        removeAllAnnotations();

        mReader = new MapDataReader(this);

        mFooterAnimated = (ViewGroup) findViewById(R.id.mapFooterAnimated);
        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        mNavigationLeft = (ImageView) findViewById(R.id.mapNavigationLeft);
        mNavigationRight = (ImageView) findViewById(R.id.mapNavigationRight);
        mTripLabelTipDialogOverlay = findViewById(R.id.vw_tip_transparency);

        mNavigationLeft.setVisibility(View.VISIBLE);
        mNavigationLeft.setOnClickListener((v) -> onSwipeLeft());

        mNavigationRight.setVisibility(View.VISIBLE);
        mNavigationRight.setOnClickListener((v) -> onSwipeRight());

        mTripSummary = (ViewGroup) findViewById(R.id.mapTripSummaryContainer);
        mPoweredBy = findViewById(R.id.poweredByText);
        mRatingBar = (RatingBar) findViewById(R.id.driveRatingBarHigh);
        mRatingBarLow = (RatingBar) findViewById(R.id.driveRatingLow);
        mRatingBarMedium = (RatingBar) findViewById(R.id.driveRatingMedium);

        mMapTripSummaryContainer = (ViewGroup) findViewById(R.id.mapTripSummaryContainer);

        mDriveEventInfoContainer = (ViewGroup) findViewById(R.id.driveEventInfoContainer);
        mDriveEventInfoLayout = (LinearLayout) findViewById(R.id.driveEventInfo);
        mEventNumber = (TextView) findViewById(R.id.event_number);
        mEventDescription = (TextView) findViewById(R.id.event_description);
        mEventName = (TextView) findViewById(R.id.event_name);
        mCategoryRating = (RatingBar) findViewById(R.id.category_rating);
        mCategoryRatingLow = (RatingBar) findViewById(R.id.category_rating_low);
        mCategoryRatingMedium = (RatingBar) findViewById(R.id.category_rating_medium);
        mCategoryRatingContainer = (ViewGroup) findViewById(R.id.category_rating_container);

        mNextMarkerLeft = (ImageView) findViewById(R.id.prev_marker_arrow);
        mNextMarkerRight = (ImageView) findViewById(R.id.next_marker_arrow);

        mTripClassificationButton = (findViewById(R.id.classification_fab));
        mClassificationDesc = (TextView) findViewById(R.id.txt_driver_class_label);

        setTripLabelingVisibility(View.VISIBLE);
        mTransparentLayer = (ViewGroup) findViewById(R.id.transparent_overlay);
        // Records the overlay size after every layout pass. The fallback camera branch reads
        // mWidth and mHeight when the footer or summary card still reports zero height.
        mTransparentLayer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            mWidth = mTransparentLayer.getWidth();
            mHeight = mTransparentLayer.getHeight();
        });
        mTimeFormatter = ConfigUtils.getDateFormat(this, false);
        showSpeedingPopupWithoutSpeedLimit = ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(this);
        isPremiumDistractionEventsDisplayEnabled = ConfigUtils.isPremiumDistractionEventsDisplayEnabled(this);
    }

    /**
     * Creates the adapter that formats the summary row and shows the labelling dialog; onCreate
     * calls it once.
     */
    public TripAdapter getTripAdapter() {
        return new TripAdapter(TripDetailActivity.this);
    }

    /**
     * Both the share and edit menus are always inflated; onPrepareOptionsMenu decides which items
     * are visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu_context_edit, menu);
        return true;
    }

    /**
     * Edit opens the business/private dialog. Share waits for the map and takes its snapshot, then
     * builds one bitmap with the toolbar on top and the map below. On top of that it draws the
     * visible card: the event card at the bottom in interactive mode, otherwise the summary under
     * the toolbar plus, for scored trips, the score footer at the bottom. Every item, handled or
     * not, is then passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_bulk_edit:
                onEditClick();
                break;
            case R.id.menu_share:
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                Bitmap toolbarSnapshot = takeViewScreenshot(findViewById(R.id.toolbar));

                                int width = bitmap.getWidth();
                                // Height is toolbar plus map. A 168 px toolbar over a 1500 px map
                                // gives a 1668 px image, and bottom cards are drawn at 1668 minus
                                // their own height.
                                int height = toolbarSnapshot.getHeight() + bitmap.getHeight();

                                Bitmap fullScreenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(fullScreenshot);
                                canvas.drawBitmap(toolbarSnapshot, 0, 0, null);
                                canvas.drawBitmap(bitmap, 0, toolbarSnapshot.getHeight(), null);

                                if (mIsInteractiveMode) {
                                    // Only capture score breakdown if scorable
                                    if (mIsScored) {
                                        Bitmap eventInfoSnapshot = takeViewScreenshot(findViewById(R.id.driveEventInfoContainer));
                                        canvas.drawBitmap(eventInfoSnapshot, 0, toolbarSnapshot.getHeight() + bitmap.getHeight() -
                                                eventInfoSnapshot.getHeight(), null);
                                    }
                                } else {
                                    Bitmap tripSummarySnapshot = takeViewScreenshot(findViewById(R.id.mapTripSummaryContainer));
                                    canvas.drawBitmap(tripSummarySnapshot, 0, toolbarSnapshot.getHeight(), null);

                                    // Only capture score breakdown if scorable
                                    if (mIsScored) {
                                        Bitmap scoreBreakdownSnapshot = takeViewScreenshot(findViewById(R.id.mapFooterAnimated));
                                        canvas.drawBitmap(scoreBreakdownSnapshot, 0, toolbarSnapshot.getHeight() + bitmap.getHeight() -
                                                scoreBreakdownSnapshot.getHeight(), null);
                                    }
                                }

                                // Hide drive detail overlays after snapshot
                                stopInteractiveMode();

                                // A missing marketing entry becomes an empty string, so share is
                                // called with the image either way.
                                MarketingMaterial titleMaterial = mMarketing.resolve("SHARE_TITLE_MAP");
                                MarketingMaterial urlMaterial = mMarketing.resolve("SHARE_URL");
                                MarketingMaterial textMaterial = mMarketing.resolve("SHARE_TEXT_MAP");

                                String title = titleMaterial == null ? "" : titleMaterial.text;
                                String url = urlMaterial == null ? "" : urlMaterial.text;
                                String text = textMaterial == null ? "" : textMaterial.text;

                                share(title, url, text, fullScreenshot);
                            }
                        });
                    }
                });

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Share is visible only when SHARE_TITLE_MAP text exists and isShareEnabled is true, and that
     * text becomes its title. Edit is visible only when both business/private labels and trip
     * labelling are enabled in resources.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuShare = menu.findItem(R.id.menu_share);
        if (menuShare != null) {
            MarketingMaterial shareTitleMaterial = mMarketing.resolve("SHARE_TITLE_MAP");
            if (shareTitleMaterial == null || (shareTitleMaterial.text == null || !isShareEnabled())) {
                menuShare.setVisible(false);
            } else {
                menuShare.setVisible(true);
                menuShare.setTitle(shareTitleMaterial.text);
            }
        }

        MenuItem menuEdit = menu.findItem(R.id.menu_bulk_edit);
        if (menuEdit != null) {
            if (getResources().getBoolean(R.bool.enableBusinessPrivateLabels) &&
                    getResources().getBoolean(R.bool.enableTripLabeling)) {
                menuEdit.setVisible(true);
            } else {
                menuEdit.setVisible(false);
            }
        }

        return true;
    }

    /**
     * Opens the business/private dialog for the trip shown at click time. localTrip captures it,
     * so a later swipe does not change which drive the OK button labels. The positive button's
     * handler is attached in onShow, after the dialog has created its buttons. It replaces the
     * default click, which would dismiss without saving.
     */
    public void onEditClick() {
        final ProcessedTripSummary localTrip = mProcessedTripSummary;
        if (localTrip == null) return;

        final Resources resources = getResources();
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(TripDetailActivity.this);

        // Business Edit screen
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_trip_edit, null);
        builder.setView(view);

        // Title
        TextView title = new TextView(TripDetailActivity.this);
        title.setText(R.string.dialog_trip_edit_title);
        title.setPadding(20, 20, 20, 20);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(resources.getColor(R.color.dialog_trip_edit_title_background));
        title.setTextSize(20f);

        // custom title view
        builder.setCustomTitle(title);
        builder.setPositiveButton(R.string.ok, null); //override on OK, so we can validate...
        builder.setNegativeButton(R.string.cancel, null);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The note field starts disabled and is enabled once any radio button is checked.
                // A stored label is restored by toggling a radio button after the listener is
                // attached, so a trip already marked business or personal opens with the note
                // editable.
                final EditText editText = (EditText) dialog.findViewById(R.id.tripBusinessNoteEditText);

                final RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.tripBusinessRadioGroup);
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        editText.setEnabled(true);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String businessNote = editText.getText().toString();

                        // set trip labels
                        boolean isBusiness = rg.getCheckedRadioButtonId() == R.id.tripBusinessRadioBusiness;
                        // Saves the label and refills the summary row so the new business/private
                        // state shows at once.
                        mModel.getTripManager().setBusinessPrivateMode(localTrip.driveId, isBusiness, businessNote);
                        mTripAdapter.fillView(localTrip, mTripSummary, null, true, false);

                        dialog.dismiss();
                    }
                });

                //get previous settings if any
                editText.setEnabled(false); // only by default
                TripLabel label = mModel.getTripManager().getDriveLabel(localTrip.driveId);
                if (label != null) {
                    if (label.business != null) {

                        if (label.business) {
                            RadioButton bb = (RadioButton) dialog.findViewById(R.id.tripBusinessRadioBusiness);
                            bb.toggle();
                        } else {
                            RadioButton pb = (RadioButton) dialog.findViewById(R.id.tripBusinessRadioPersonal);
                            pb.toggle();
                        }
                    }
                    if (label.businessNote != null) {
                        editText.setText(label.businessNote);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Clears all markers and polylines. When the map is not known yet, the clear happens
     * asynchronously once it is ready, and mMap is filled at the same time.
     */
    private void removeAllAnnotations() {
        // avoid odd cases where mMap is still uninitialized
        if (mMap == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.clear();
                }
            });
        } else {
            mMap.clear();
        }
    }

    /**
     * Distance in metres between two points, taken from the first element of
     * Location.distanceBetween's result. addIssue uses it to merge nearby inferred issues.
     */
    public static double distanceMeters(LatLng ll1, LatLng ll2) {
        float[] x = new float[2];
        Location.distanceBetween(ll1.latitude, ll1.longitude, ll2.latitude, ll2.longitude, x);
        return x[0];
    }

    /**
     * Merges an inferred issue into the last kept entry when it lies within 500 m of that entry's
     * marker, and the stronger of the two wins. Take a kept issue of magnitude 1.2 and a new one
     * 300 m away with 1.5: the kept entry takes the new marker and 1.5. A third issue 700 m from
     * that new marker is appended as a separate entry. Merged issues remain in
     * allSpeedingDistractionMarkers.
     */
    private void addIssue(DisplayIssue i, List<DisplayIssue> list, LatLng pos) {
        DisplayIssue curIssue = null;
        if (list.size() > 0) curIssue = list.get(list.size() - 1);

        if (curIssue == null) {
            list.add(i);
        }
        else if (distanceMeters(pos, curIssue.marker.getPosition()) > 500) {
            list.add(i);
        }
        else {
            // replace
            if (curIssue.magnitude < i.magnitude) {
                curIssue.set(i.marker, i.magnitude);
            }
        }
    }

    /**
     * Colours and draws one segment kind and reports whether it holds any polyline list. Each kind
     * takes its colour from getOutlineColor unless config turns that highlight off; then it is
     * drawn in the plain route colour, which the route (index 0) always uses. Distraction is drawn
     * twice: first wide in the exterior colour, then by the recursive LINE_SEGMENT_TYPES call at
     * default width in the interior colour. The result is a narrower interior line along a wider
     * one.
     */
    private boolean addLine(int index, MultiLineSegment segment) {

        int lineColor;
        int lineWidth;
        int zIndex = 10;
        lineWidth = getResources().getDimensionPixelSize(R.dimen.map_default_line_width);
        switch (index) {
            case DISTRACTION_INDEX:
                if (disableDistractionSegmentHighlight()) {
                    lineColor = R.color.map_waypoints;
                } else {
                    lineColor = getOutlineColor(index);
                    lineWidth = getResources().getDimensionPixelSize(R.dimen.map_distraction_line_width);
                }
                break;
            case ESTIMATED_INDEX:
                if (mShouldSuppressAllEvents) {
                    lineColor = R.color.map_waypoints;
                } else {
                    lineColor = getOutlineColor(index);
                }
                break;
            case SPEEDING_INDEX:
                if (disableSpeedSegmentHighlight()) {
                    lineColor = R.color.map_waypoints;
                } else {
                    lineColor = getOutlineColor(index);
                }
                break;
            case LINE_SEGMENT_TYPES:
                if (!disableDistractionSegmentHighlight()) {
                    // we draw first the highest zIndex
                    lineColor = getOutlineColor(index);
                    zIndex = 11;
                } else {
                    lineColor = R.color.map_waypoints;
                }
                break;
            default:
                lineColor = R.color.map_waypoints;
                break;
        }

        // Up to this point lineColor holds a colour resource id; it is resolved to an ARGB value
        // only here.
        segment.setColor(getResources().getColor(lineColor));
        segment.setWidth(lineWidth);
        segment.addToMap(mMap);
        segment.setzIndex(zIndex);

        // the distraction segments are drawn a second time with the interior colour
        if (index == DISTRACTION_INDEX && !disableDistractionSegmentHighlight()) {
            addLine(LINE_SEGMENT_TYPES, segment);
        }
        // True whenever the segment has a list, even an empty one, so a single empty route list
        // still counts as drawn.
        return segment.lines.size() > 0;
    }

    /**
     * The resource default is overridden by the remote client configuration whenever that
     * configuration defines the key. disableSpeedSegmentHighlight and
     * shouldSuppressInferredSpeedAndDistraction follow the same rule with their own keys.
     */
    private boolean disableDistractionSegmentHighlight() {
        String key = getResources().getString(R.string.mobile_config_key_disable_phone_segment_highlight);
        boolean disableHighlight = getResources().getBoolean(R.bool.disable_phone_segment_highlight);
        ClientConfigurationManager configManager = DwApplication.mClientConfigManager;
        if (configManager != null && configManager.hasKey(key)) {
            disableHighlight = DwApplication.mClientConfigManager.getBoolean(key);
        }
        return disableHighlight;
    }

    /**
     * Same lookup as for distraction, using the speed key and the speed default.
     */
    private boolean disableSpeedSegmentHighlight() {
        String key = getResources().getString(R.string.mobile_config_key_disable_speed_segment_highlight);
        boolean disableHighlight = getResources().getBoolean(R.bool.disable_speed_segment_highlight);
        ClientConfigurationManager configManager = DwApplication.mClientConfigManager;
        if (configManager != null && configManager.hasKey(key)) {
            disableHighlight = DwApplication.mClientConfigManager.getBoolean(key);
        }
        return disableHighlight;
    }

    /**
     * Main-thread half of the parse started by showTrip, run after updateProgress has set
     * latLngBounds. The score breakdown is refreshed even in the background. In the foreground it
     * then adds the parsed markers and lines and installs the tap, marker, info-window and camera
     * listeners. Last, it fits the camera so the route sits in the strip between the summary card
     * and the footer. A null mapTrip means no drawable data: touch no longer enters interactive
     * mode and a toast is shown.
     */
    public void onPostExecute(final MapTrip mapTrip) {
        ScoreBreakdownAdapter scoreBreakdownAdapter = this.scoreBreakdownAdapter;
        if (scoreBreakdownAdapter != null) {
            scoreBreakdownAdapter.updateWithDriveDetails(findViewById(R.id.mapScoreBreakdown), driveDetails);
        }

        if (!mIsForeground) return;

        if (mapTrip == null) {
            CLog.v(TAG, "onPostExecute: mapTrip is null");
            mTransparentLayer.setOnTouchListener(null);
            mCenterMapButton.setVisibility(View.GONE);
            toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
            return;
        }

        // Everything below needs the live GoogleMap, so it runs in the map-ready callback. Each
        // listener set here replaces the one installed for the previous trip.
        mapFragment.getMapAsync(googleMap -> {

            mTransparentLayer.bringToFront();
            // touching the map switches to interactive mode
            mTransparentLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP switches mode, and returning false leaves the event
                    // unconsumed. Gestures are turned on ENABLE_GESTURES_DELAY_MS later through
                    // mHandler.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startInteractiveMode();
                        enableGestures(googleMap, ENABLE_GESTURES_DELAY_MS);
                    }
                    return false;
                }
            });
            {
                // add markers
                if (markers.size() > 0) {
                    for (MarkerOptions mo : markers) {
                        mMarkerMap.put(mo, googleMap.addMarker(mo));
                    }
                }

                // add polylines
                boolean linesAdded = false;
                // Only indexes 0 to 3 are passed here; addLine itself triggers the interior
                // distraction pass with index 4. linesAdded becomes true when any kind holds a
                // polyline list.
                for (int i = 0; i < LINE_SEGMENT_TYPES; i++)
                    if (addLine(i, lines[i]))
                        linesAdded = true;

                // Only when something was drawn are the centre button and footer reset. Scored
                // trips start with gestures off, so the map cannot be panned until interactive
                // mode turns them on.
                if (linesAdded) {
                    mCenterMapButton.setVisibility(View.GONE);
                    mCenterMapButton.bringToFront();

                    mFooterAnimated.bringToFront();

                    // for scorable trips, should disable map in non-interactive mode
                    if (mIsScored) {
                        disableGestures(googleMap);
                    }
                }
            }

            mNextMarkerLeft.setOnClickListener(vw -> showPrevIssue(googleMap));
            mNextMarkerRight.setOnClickListener(vw -> showNextIssue(googleMap));

            // Looks first in the numbered issues list and then among all inferred issues, turning
            // each stored MarkerOptions into its live Marker through mMarkerMap. In every case the
            // camera animates to the marker and the centre button appears. Returning false keeps
            // the map's default click handling, which opens the marker's info window.
            googleMap.setOnMarkerClickListener(marker -> {
                CLog.v(TAG, "onShowMarker");
                boolean markerClicked = false;
                mapFeedbackMarker = null;
                for (DisplayIssue issue : issues) {
                    if (getMarker(issue.marker).equals(marker)) {
                        // jump to issue
                        showIssue(issue, googleMap);
                        markerClicked = true;
                        mapFeedbackMarker = new MapFeedbackMarker(marker.getPosition().latitude, marker.getPosition().longitude,
                                marker.getTitle(), marker.getSnippet());
                        break;
                    }
                }

                if (!markerClicked) {
                    // check speeding/distraction
                    for (DisplayIssue di : allSpeedingDistractionMarkers) {
                        if (getMarker(di.marker).equals(marker)) {
                            mapFeedbackMarker = new MapFeedbackMarker(marker.getPosition().latitude, marker.getPosition().longitude,
                                    marker.getTitle(), marker.getSnippet());
                            showIssue(di, googleMap);
                            break;
                        }
                    }
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CAMERA_SCROLL_QUICK, null);
                mCenterMapButton.setVisibility(View.VISIBLE);
                return false;
            });

            // Tapping an info window opens the feedback dialog for event markers when map feedback
            // is enabled. Start and end markers are recognised by their titles and just close
            // their window. currentMarker is kept so the dialog can read its title and snippet.
            final GoogleMap.OnInfoWindowClickListener infoListener = marker -> {
                currentMarker = marker;
                if (getResources().getBoolean(R.bool.enableMapFeedback) &&
                        !getString(R.string.mapTripStart).equals(marker.getTitle()) &&
                        !getString(R.string.mapTripEnd).equals(marker.getTitle())) {
                    if (mIsForeground) {
                        showFeedbackDialog();
                    } else {
                        CLog.e(TAG, "Cannot launch MapFeedbackFragment when not in foreground");
                    }
                } else {
                    marker.hideInfoWindow();
                }
            };

            googleMap.setOnInfoWindowClickListener(infoListener);

            // camera move listener
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    mCenterMapButton.setVisibility(View.VISIBLE);
                    mCenterMapButton.bringToFront();
                }
            });

            // Any touch event on the button fits the camera to the trip bounds again, and the
            // event is consumed.
            mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setVisibleCoordinateBounds(latLngBounds, true);
                    return true;
                }
            });

            // Fallback fit while the footer or the summary card has no height yet. The box width
            // is the overlay width minus four side paddings. The height is the overlay height
            // minus twice the footer and card heights and four side paddings. For example, 1080 x
            // 1800 px with 16 px padding, a 0 px footer and a 200 px card gives 1016 x 1336.
            // Non-positive results become 20 px.
            if (mFooterAnimated.getHeight() == 0 || mMapTripSummaryContainer.getHeight() == 0) {
                double minimumSidePadding = getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
                int paddingLeft = logAndUpdateMetrics((int) (mWidth - 2 * (minimumSidePadding * 2)), true);
                int paddingTop = logAndUpdateMetrics((int) (mHeight - 2 * mFooterAnimated.getHeight()
                        - 2 * mMapTripSummaryContainer.getHeight() - 2 * (minimumSidePadding * 2)), false);
                CLog.i(TAG, null,
                        " New Width " + paddingLeft
                                + " New Height " + paddingTop
                                + " padding is 0  LatLang is " + latLngBounds.toString(), null);
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingLeft, paddingTop, 0));
            } else {
                // y is the free strip between the bottom of the summary card and the top of the
                // footer. The first fit sizes the bounds to the footer's width and the strip's
                // height, with the box centred on the map view.
                int y = mFooterAnimated.getTop() - mMapTripSummaryContainer.getBottom();
                int paddingTop = logAndUpdateMetrics(y, false);
                int paddingLeft = logAndUpdateMetrics(mFooterAnimated.getWidth(), true);
                CLog.i(TAG, null, "LatLang is " + latLngBounds.toString(), null);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        latLngBounds, paddingLeft,
                        paddingTop, 0));

                // This shift centres the route in the strip rather than in the whole map. Take a
                // 1600 px map with card bottom 300 and footer top 1100: y = 800 and centerYOffset
                // = 800 - 400 - 300 = 100. Both corners move 100 px down on screen and are
                // converted back to coordinates. Fitting to that shifted box puts the route 100 px
                // higher, centred at 700 px, the middle of the strip.
                int centerYOffset = (mapFragment.getView().getHeight() / 2) - (y / 2) - mMapTripSummaryContainer.getBottom();
                int newLatTop = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).y;
                int newLongTop = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).x;

                LatLng clockCorner = googleMap.getProjection().fromScreenLocation(new Point(newLongTop, newLatTop + centerYOffset));

                int newLatBottom = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).y;
                int newLongBottom = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).x;
                LatLng counterCornerClock = googleMap.getProjection().fromScreenLocation(new Point(newLongBottom, newLatBottom + centerYOffset));

                // The start pin's height is the preferred padding inside the fitted box.
                // getAdjustedPadding reduces it, to 20% of the smaller side or to 0, when the box
                // is too small for it.
                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.map_marker_start);
                int padding = getAdjustedPadding(icon.getHeight(), paddingLeft, paddingTop, 0.2);
                CLog.i(TAG, null,
                        " New Width " + paddingLeft
                                + " New Height " + paddingTop
                                + " padding is " + padding
                                + " LatLang is " + counterCornerClock.toString() + ":" + clockCorner.toString(), null);
                // Any exception from this fit is logged, and the camera is then fitted to the
                // shifted bounds in a 20 x 20 px box without padding.
                try {
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(new LatLngBounds(counterCornerClock, clockCorner), paddingLeft, paddingTop, padding));
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage() != null ? e.getMessage()
                            : "View size is too small after padding is applied");
                    CLog.i(TAG, null,
                            " New Width " + paddingLeft
                                    + " New Height " + paddingTop
                                    + " padding is " + icon.getHeight()
                                    + " LatLang is " + counterCornerClock.toString() + ":" + clockCorner.toString(), null);
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(new LatLngBounds(counterCornerClock, clockCorner), MIN_WIDTH_MAP, MIN_HEIGHT_MAP, 0));
                }

            }
        });
    }

    /**
     * Returns the padding to use inside a width x height fit box, starting from the icon height. A
     * factor of 0.5 or more yields 0. If even the larger side is at most twice the icon, the
     * padding is 0; if only the smaller side is, it becomes that side times the factor. With icon
     * 60, box 400 x 100 gives 100 x 0.2 = 20, and box 400 x 300 keeps 60.
     */
    private int getAdjustedPadding(int iconHeight, int newWidth, int newHeight, double padding) {
        int paddingCorrection = iconHeight;
        if (padding >= 0.5) {
            CLog.i(TAG, null, "padding factor was somehow greater than 0.5 and is " + padding + ". This should not have happened", null);
            return 0;
        }
        if (Math.max(newWidth, newHeight) <= 2 * paddingCorrection) {
            CLog.i(TAG, null, "padding was too small: " + paddingCorrection + "Changed padding to 0 to prevent crash." +
                    " Width is " + newWidth + " and height is " + newHeight, null);
            paddingCorrection = 0;
        } else if (Math.min(newWidth, newHeight) <= 2 * paddingCorrection) {
            int newPadding = (int) (Math.min(newWidth, newHeight) * padding);
            CLog.i(TAG, null, "padding was " + paddingCorrection + ". New padding is " + newPadding
                    + ". Width is " + newWidth + " and height is " + newHeight, null);
            paddingCorrection = newPadding;
        }
        return paddingCorrection;
    }

    /**
     * Clamps a computed box dimension: zero or negative becomes MIN_WIDTH_MAP or MIN_HEIGHT_MAP
     * (20 px), and a positive value is returned unchanged. Both cases are logged.
     */
    private int logAndUpdateMetrics(int value, boolean isWidth) {
        if (value <= 0) {
            if (isWidth) {
                CLog.i(TAG, null, "Width was updated from " + value + " to " + MIN_WIDTH_MAP + " default value", null);
                return MIN_WIDTH_MAP;
            } else {
                CLog.i(TAG, null, "Height was updated from " + value + " to " + MIN_HEIGHT_MAP + " default value", null);
                return MIN_HEIGHT_MAP;
            }
        }
        CLog.i(TAG, null, (isWidth ? "Width was " : " Height was ") + value + " and was not updated", null);
        return value;
    }

    /**
     * Rounds n to the nearest multiple of the second argument. round(1234, 100) goes 12.34 to 12
     * to 1200, and round(57, 10) gives 60. Math.round rounds halves up, so round(25, 10) gives 30.
     */
    public static int round(double n, int significantFigures) {

        return (int) (Math.round(n / significantFigures) * significantFigures);
    }

    /**
     * Shows one of the three overall rating bars, chosen by DwApp.RATING_LOW and RATING_MEDIUM
     * with inclusive upper limits, so a rating equal to RATING_LOW uses the low bar. The other two
     * bars are hidden.
     */
    private void handleTripRating(final ProcessedTripSummary mProcessedTripSummary) {
        if (mProcessedTripSummary.starRating <= DwApp.RATING_LOW) {
            mRatingBarLow.setVisibility(View.VISIBLE);
            mRatingBarLow.setRating(mProcessedTripSummary.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);

        } else if (mProcessedTripSummary.starRating <= DwApp.RATING_MEDIUM) {
            mRatingBarMedium.setVisibility(View.VISIBLE);
            mRatingBarMedium.setRating(mProcessedTripSummary.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarLow.setVisibility(View.GONE);

        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(mProcessedTripSummary.starRating);
            mRatingBarLow.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on an IO thread. It swaps the shared parse outputs for fresh empty containers, then
     * reads the scored drive for complete trips or the pending drive otherwise. Complete trips use
     * V1 database details when the migration flag is on, otherwise the SDK's MapScoredTrip; other
     * trips use the unscored location track. The returned MapTrip feeds updateProgress and
     * onPostExecute.
     */
    private MapTrip doInBackgroundAsync(ProcessedTripSummary processedTripSummary) {
        this.trip = processedTripSummary;
        MapTrip mapTrip;

        markers = new ArrayList<MarkerOptions>();
        issues = new ArrayList<DisplayIssue>();
        lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new MultiLineSegment();
        }

        allSpeedingDistractionMarkers = new HashSet<DisplayIssue>();
        // The arrows begin at the first issue of the newly parsed trip.
        mDisplayIssueIndex = 0;

        ProcessedTripSummary trip = this.trip;

        CLog.i(TAG, null, "LoadMapTask " + StringUtils.getShortenedString(trip.driveId) + " " + trip.tripState, null);
        if (trip.tripState == TripState.COMPLETE) {
            mapTrip = mReader.getScoredDrive(trip.driveId);
        } else {
            mapTrip = mReader.getPendingDrive(trip.driveId);
        }

        // A bounding box with no extent in latitude or longitude, such as a single point, turns
        // mapTrip into null. Later steps then treat the trip as having no map data.
        if (mapTrip != null && checkPointsInMapHelper(mapTrip)) {
            CLog.w(TAG, "LoadMapTask: contains only one point", null);
            mapTrip = null;
        }

        if (trip.tripState == TripState.COMPLETE) {
            if (mIsBetaV1MigrationEnabled) {
                CLog.i(TAG, null, " V1-API events used", null);
                // Details come from the local database. When they are absent, forceFetchTrip
                // downloads them synchronously on this IO thread, and this pass adds no markers or
                // lines.
                driveDetails = mDatabaseAccessLayer.getJoinedDriveForId(this.trip.driveId);
                if (driveDetails == null) {
                    forceFetchTrip(this.trip.driveId);
                } else {
                    // The V1 wrapper combines the SDK bounding box with the database details.
                    updateMapScored(this.trip, new MapScoredTripV1(mapTrip.boundingBox, driveDetails),
                            markers, lines, issues, allSpeedingDistractionMarkers);
                }
            } else {
                CLog.i(TAG, null, " SDK events used", null);
                updateMapScored(this.trip, (MapScoredTrip) mapTrip, markers, lines, issues, allSpeedingDistractionMarkers);
            }
        } else {
            // Trips that are not complete have no scoring data, so only the route and the
            // start/end pins are built from their locations.
            updateMapUnscored((MapUnscoredTrip) mapTrip, markers, lines);
        }

        return mapTrip;
    }

    /**
     * Start and end pins come from the summary, not from the waypoints; either pin is skipped when
     * the summary lacks that point.
     */
    private void addStartEndMarkers(ProcessedTripSummary trip, List<MarkerOptions> markers) {
        //add start/end markers
        if (trip.start != null) {
            markers.add(getStartEndMarker(true, trip.start.ts.getTime(), new LatLng(trip.start.lat, trip.start.lon)));
        }
        if (trip.end != null) {
            markers.add(getStartEndMarker(false, trip.end.ts.getTime(), new LatLng(trip.end.lat, trip.end.lon)));
        }
    }

    /**
     * Config override that decides whether inferred speeding and distraction markers are created;
     * addTransparentMarker checks it for each marker.
     */
    private boolean shouldSuppressInferredSpeedAndDistraction() {
        String key = getResources().getString(R.string.mobile_config_key_disable_inference_events);
        boolean suppressInference = getResources().getBoolean(R.bool.suppress_inferred_speed_and_distraction_events);
        ClientConfigurationManager configManager = DwApplication.mClientConfigManager;
        if (configManager != null && configManager.hasKey(key)) {
            suppressInference = DwApplication.mClientConfigManager.getBoolean(key);
        }
        return suppressInference;
    }

    /**
     * SDK-data builder for scored maps. It adds start/end pins, turns each non-suppressed event
     * into a marker and a DisplayIssue, and walks the waypoints to build the route and the
     * coloured runs. With explicit speeding or phone-motion events, waypoint colours come from
     * those events' time windows; otherwise the waypoints' own line types are used and inferred
     * markers are created. issuesInView ends in time order. Without waypoints only the pins are
     * produced.
     */
    @Deprecated
    private void updateMapScored(ProcessedTripSummary trip, MapScoredTrip scored, List<MarkerOptions> markers,
                                 MultiLineSegment[] lines, List<DisplayIssue> issuesInView, HashSet<DisplayIssue> speedingDistractionMarkers) {
        CLog.v(TAG, "updateMapScored start");

        addStartEndMarkers(trip, markers);

        if (scored != null && scored.waypoints != null && scored.waypoints.size() != 0) {
            ArrayList<MapEvent> speedingAndDistractionEvents = new ArrayList<>();
            boolean hasSpeedingOrDistraction = false;
            if (scored.events != null) {
                for (MapEvent e : scored.events) {
                    // An event whose raw id is configured as suppressed gets neither a marker nor
                    // an issue.
                    if (Utils.shouldSuppressEvent(this, Integer.valueOf(e.rawEventId))) {
                        continue;
                    }
                    MarkerOptions m = getMarker(e);
                    if (m != null) {
                        // A single kept speeding or phone-motion event switches the whole trip to
                        // event-driven colouring below.
                        if (e.eventType == MapEventType.PHONE_MOVED || e.eventType == MapEventType.SPEEDING) {
                            hasSpeedingOrDistraction = true;
                            speedingAndDistractionEvents.add(e); // store for checking with waypoints
                        }

                        markers.add(m);
                        issuesInView.add(new DisplayIssue(e.eventType, e.ts.getTime(), m, 1.0));
                    }
                }
            }

            List<LatLng> routeTrack = new ArrayList<LatLng>();
            List<DisplayIssue> speedingMarkers = new ArrayList<DisplayIssue>();
            List<DisplayIssue> phoneMotionTrack = new ArrayList<DisplayIssue>();

            List<MapWaypoint> waypoints = scored.waypoints;
            MapWaypoint[] mapWaypoints = waypoints.toArray(new MapWaypoint[waypoints.size()]);

            for (int i = 0; i < mapWaypoints.length; i++) {
                MapWaypoint waypoint = mapWaypoints[i];

                double lat = waypoint.lat;
                double lon = waypoint.lon;
                LatLng latlon = new LatLng(lat, lon);
                routeTrack.add(latlon);

                MapPrimaryLineType lineTypePrimary = waypoint.primaryLineType;
                MapSecondaryLineType lineTypeSecondary = waypoint.secondaryLineType;

                // Event-driven colouring. The waypoint is plain unless its timestamp lies inside a
                // speeding or phone-motion event, from the event start to start plus durationSec
                // seconds, both ends included. An event at 10:00:00 lasting 12 s covers waypoints
                // from 10:00:00 to 10:00:12. Speeding always maps to SPEEDING_LOW here, and
                // estimated waypoints keep their own type.
                if (hasSpeedingOrDistraction && lineTypePrimary != MapPrimaryLineType.ESTIMATED) {
                    lineTypePrimary = MapPrimaryLineType.DEFAULT;
                    lineTypeSecondary = MapSecondaryLineType.DEFAULT;
                    for (MapEvent event : speedingAndDistractionEvents) {
                        // The int cast drops any fraction of durationSec, so 12.7 s counts as 12
                        // s. Multiplying by 1000L keeps the sum in long milliseconds.
                        long eventEnd = event.ts.getTime() + (int) event.durationSec * 1000L;
                        Date eventEndDate = new Date(eventEnd);

                        if (waypoint.ts.compareTo(event.ts) >= 0 && waypoint.ts.compareTo(eventEndDate) <= 0) {
                            if (event.eventType == MapEventType.SPEEDING) {
                                lineTypePrimary = MapPrimaryLineType.SPEEDING_LOW;
                            } else {
                                lineTypeSecondary = MapSecondaryLineType.DISTRACTED;
                            }
                        }
                    }
                } else if (!hasSpeedingOrDistraction && i > 0) {
                    // Without explicit events, each waypoint after the first may create an
                    // inferred marker midway along the leg from its predecessor.
                    addTransparentMarker(mapWaypoints[i - 1], waypoint, markers, speedingMarkers, phoneMotionTrack, speedingDistractionMarkers);
                }

                if (i > 0) {
                    MapWaypoint prevWaypoint = mapWaypoints[i - 1];
                    LatLng latlonPrev = new LatLng(prevWaypoint.lat, prevWaypoint.lon);
                    MapPrimaryLineType prevPrimary = prevWaypoint.primaryLineType;
                    MapSecondaryLineType prevSecondary = prevWaypoint.secondaryLineType;

                    // The previous waypoint is classified by the same rule, so the comparison
                    // below sees both ends of the leg treated alike.
                    if (hasSpeedingOrDistraction && prevPrimary != MapPrimaryLineType.ESTIMATED) {
                        prevPrimary = MapPrimaryLineType.DEFAULT;
                        prevSecondary = MapSecondaryLineType.DEFAULT;
                        for (MapEvent event : speedingAndDistractionEvents) {
                            long eventEnd = event.ts.getTime() + (int) event.durationSec * 1000L;
                            Date eventEndDate = new Date(eventEnd);

                            if (prevWaypoint.ts.compareTo(event.ts) >= 0 && prevWaypoint.ts.compareTo(eventEndDate) <= 0) {
                                if (event.eventType == MapEventType.SPEEDING) {
                                    prevPrimary = MapPrimaryLineType.SPEEDING_LOW;
                                } else {
                                    prevSecondary = MapSecondaryLineType.DISTRACTED;
                                }
                            }
                        }
                    }

                    // start the new segment at the previous point
                    if (lineTypePrimary != prevPrimary) {
                        // When the primary type changes, the previous point is added first as i -
                        // 1, so the run starts where the change happened. Trace: speeding at
                        // waypoints 3 and 4 gives add(2) and add(3) at i = 3, then add(4) at i =
                        // 4, one polyline 2-3-4. Ordinals 1 to 3 feed the speeding line and
                        // ordinal 4 the estimated line; others appear only in the route.
                        switch (lineTypePrimary.ordinal()) {
                            case 1:
                            case 2:
                            case 3:
                                lines[SPEEDING_INDEX].add(i - 1, latlonPrev);
                                break;
                            case 4:
                                lines[ESTIMATED_INDEX].add(i - 1, latlonPrev);
                                break;
                        }
                    }
                    // Distraction runs get the same lead-in point, but only when the secondary
                    // type switches to distracted.
                    if (lineTypeSecondary != prevSecondary && lineTypeSecondary == MapSecondaryLineType.DISTRACTED) {
                        lines[DISTRACTION_INDEX].add(i - 1, latlonPrev);
                    }
                }

                // The current point joins its run; a non-consecutive index makes MultiLineSegment
                // open a separate polyline.
                switch (lineTypePrimary.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        lines[SPEEDING_INDEX].add(i, latlon);
                        break;
                    case 4:
                        lines[ESTIMATED_INDEX].add(i, latlon);
                        break;
                }

                if (lineTypeSecondary == MapSecondaryLineType.DISTRACTED) {
                    lines[DISTRACTION_INDEX].add(i, latlon);
                }
            }

            // Apart from the coloured runs, the full route is one polyline through every waypoint;
            // addLine later gives it the plain route colour.
            lines[ROUTE_INDEX].addLine(routeTrack);

            // keep at most four of the strongest inferred speeding and distraction issues each
            if (!hasSpeedingOrDistraction && (speedingMarkers.size() > 0 || phoneMotionTrack.size() > 0)) {
                // Sorting uses DisplayIssue.compareTo, highest magnitude first, so indexes 0 to 3
                // are the four strongest issues of each kind.
                Collections.sort(speedingMarkers);
                Collections.sort(phoneMotionTrack);
                for (int i = 0; i < speedingMarkers.size() && i <= 3; i++) {
                    issuesInView.add(speedingMarkers.get(i));
                }
                for (int i = 0; i < phoneMotionTrack.size() && i <= 3; i++) {
                    issuesInView.add(phoneMotionTrack.get(i));
                }
            }
            // Puts the issues in ascending timestamp order, which the next/previous arrows and the
            // event number follow.
            if (issuesInView != null && issuesInView.size() > 0)
                Collections.sort(issuesInView, (issue, t1) -> (int) (issue.ts - t1.ts));
        }

        CLog.v(TAG, "updateMapScored end");
    }

    /**
     * V1-data version of the scored builder. Waypoints come from getMapEventsList and events from
     * getEventsList. It also stores each event's raw type on its issue. Before the other
     * classification it clears speeding and distracted waypoint types whose event kinds are
     * configured as suppressed, so those kinds draw no coloured run.
     */
    private void updateMapScored(ProcessedTripSummary trip,
                                 MapScoredTripV1 scored, List<MarkerOptions> markers,
                                 MultiLineSegment[] lines, List<DisplayIssue> issuesInView,
                                 HashSet<DisplayIssue> speedingDistractionMarkers) {
        CLog.v(TAG, "updateMapScored start new");

        addStartEndMarkers(trip, markers);

        // This guard tests the waypoint list; the start and end pins were added before it either
        // way.
        if (scored != null && scored.getMapEventsList() != null && scored.getMapEventsList().size() != 0) {
            List<EventV1> speedingAndDistractionEvents = new ArrayList<EventV1>();
            boolean hasSpeedingOrDistraction = false;
            List<EventV1> events = scored.getEventsList();
            if (events != null) {
                for (EventV1 e : events) {
                    if (Utils.shouldSuppressEvent(this, e.event_type, e.subType)) {
                        continue;
                    }
                    MarkerOptions m = getMarker(e);
                    if (m != null) {
                        if (e.mapEventType == MapEventType.PHONE_MOVED || e.mapEventType == MapEventType.SPEEDING) {
                            hasSpeedingOrDistraction = true;
                            speedingAndDistractionEvents.add(e); // store for checking with waypoints
                        }

                        markers.add(m);
                        DisplayIssue displayIssue = new DisplayIssue(e.mapEventType, e.ts.getTime(), m, 1.0);
                        displayIssue.setRawEventType(e.event_type);
                        issuesInView.add(displayIssue);
                    }
                }
            }

            List<LatLng> routeTrack = new ArrayList<LatLng>();
            List<DisplayIssue> speedingMarkers = new ArrayList<DisplayIssue>();
            List<DisplayIssue> phoneMotionTrack = new ArrayList<DisplayIssue>();

            List<MapWayPointV1> waypoints = scored.getMapEventsList();
            MapWayPointV1[] mapWaypoints = waypoints.toArray(new MapWayPointV1[waypoints.size()]);

            for (int i = 0; i < mapWaypoints.length; i++) {
                MapWayPointV1 waypoint = mapWaypoints[i];

                double lat = waypoint.lat;
                double lon = waypoint.lon;
                LatLng latlon = new LatLng(lat, lon);
                routeTrack.add(latlon);

                MapPrimaryLineType lineTypePrimary = waypoint.primaryLineType;
                MapSecondaryLineType lineTypeSecondary = waypoint.secondaryLineType;
                // Suppression is looked up through the raw type of the map event kind. A
                // suppressed speeding kind turns all three speeding levels plain, and a suppressed
                // phone-motion kind clears distracted.
                if (Utils.shouldSuppressEvent(this, Integer.valueOf(Utils.getRawEventType(MapEventType.SPEEDING)))) {
                    if (lineTypePrimary == MapPrimaryLineType.SPEEDING_LOW
                            || lineTypePrimary == MapPrimaryLineType.SPEEDING_MEDIUM
                            || lineTypePrimary == MapPrimaryLineType.SPEEDING_HIGH) {
                        lineTypePrimary = MapPrimaryLineType.DEFAULT;
                    }
                }
                if (Utils.shouldSuppressEvent(this, Integer.valueOf(Utils.getRawEventType(MapEventType.PHONE_MOVED)))) {
                    if (lineTypeSecondary == MapSecondaryLineType.DISTRACTED) {
                        lineTypeSecondary = MapSecondaryLineType.DEFAULT;
                    }
                }

                if (hasSpeedingOrDistraction && lineTypePrimary != MapPrimaryLineType.ESTIMATED) {
                    lineTypePrimary = MapPrimaryLineType.DEFAULT;
                    lineTypeSecondary = MapSecondaryLineType.DEFAULT;
                    for (EventV1 event : speedingAndDistractionEvents) {
                        long eventEnd = event.ts.getTime() + (int) event.durationSec * 1000L;
                        Date eventEndDate = new Date(eventEnd);

                        if (waypoint.ts.compareTo(event.ts) >= 0 && waypoint.ts.compareTo(eventEndDate) <= 0) {
                            if (event.mapEventType == MapEventType.SPEEDING) {
                                lineTypePrimary = MapPrimaryLineType.SPEEDING_LOW;
                            } else {
                                lineTypeSecondary = MapSecondaryLineType.DISTRACTED;
                            }
                        }
                    }
                } else if (!hasSpeedingOrDistraction && i > 0) {
                    // Inferred markers are built only when no explicit speeding or phone-motion
                    // event survived suppression.
                    addTransparentMarker(mapWaypoints[i - 1], waypoint, markers, speedingMarkers, phoneMotionTrack, speedingDistractionMarkers);
                }

                if (i > 0) {
                    MapWayPointV1 prevWaypoint = mapWaypoints[i - 1];
                    double latPrev = prevWaypoint.lat;
                    double lonPrev = prevWaypoint.lon;
                    LatLng latlonPrev = new LatLng(latPrev, lonPrev);
                    MapPrimaryLineType prevPrimary = prevWaypoint.primaryLineType;
                    MapSecondaryLineType prevSecondary = prevWaypoint.secondaryLineType;

                    if (hasSpeedingOrDistraction && prevPrimary != MapPrimaryLineType.ESTIMATED) {
                        prevPrimary = MapPrimaryLineType.DEFAULT;
                        prevSecondary = MapSecondaryLineType.DEFAULT;
                        for (EventV1 event : speedingAndDistractionEvents) {
                            long eventEnd = event.ts.getTime() + (int) event.durationSec * 1000L;
                            Date eventEndDate = new Date(eventEnd);

                            if (prevWaypoint.ts.compareTo(event.ts) >= 0 && prevWaypoint.ts.compareTo(eventEndDate) <= 0) {
                                if (event.mapEventType == MapEventType.SPEEDING) {
                                    prevPrimary = MapPrimaryLineType.SPEEDING_LOW;
                                } else {
                                    prevSecondary = MapSecondaryLineType.DISTRACTED;
                                }
                            }
                        }
                    }

                    // start the new segment at the previous point
                    if (lineTypePrimary != prevPrimary) {
                        switch (lineTypePrimary.ordinal()) {
                            case 1:
                            case 2:
                            case 3:
                                lines[SPEEDING_INDEX].add(i - 1, latlonPrev);
                                break;
                            case 4:
                                lines[ESTIMATED_INDEX].add(i - 1, latlonPrev);
                                break;
                        }
                    }
                    if (lineTypeSecondary != prevSecondary && lineTypeSecondary == MapSecondaryLineType.DISTRACTED) {
                        lines[DISTRACTION_INDEX].add(i - 1, latlonPrev);
                    }
                }

                switch (lineTypePrimary.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        lines[SPEEDING_INDEX].add(i, latlon);
                        break;
                    case 4:
                        lines[ESTIMATED_INDEX].add(i, latlon);
                        break;
                }

                if (lineTypeSecondary == MapSecondaryLineType.DISTRACTED) {
                    lines[DISTRACTION_INDEX].add(i, latlon);
                }
            }

            lines[ROUTE_INDEX].addLine(routeTrack);

            // keep at most four of the strongest inferred speeding and distraction issues each
            if (!hasSpeedingOrDistraction && (speedingMarkers.size() > 0 || phoneMotionTrack.size() > 0)) {
                Collections.sort(speedingMarkers);
                Collections.sort(phoneMotionTrack);
                for (int i = 0; i < speedingMarkers.size() && i <= 3; i++) {
                    issuesInView.add(speedingMarkers.get(i));
                }
                for (int i = 0; i < phoneMotionTrack.size() && i <= 3; i++) {
                    issuesInView.add(phoneMotionTrack.get(i));
                }
            }
            if (issuesInView != null && issuesInView.size() > 0)
                Collections.sort(issuesInView, (issue, t1) -> (int) (issue.ts - t1.ts));
        }

        CLog.v(TAG, "updateMapScored end");
    }

    /**
     * used for drives which don't have scoring data and therefore can't have any icons added
     */
    private void updateMapUnscored(MapUnscoredTrip trip, List<MarkerOptions> markers, MultiLineSegment[] lines) {
        // Builds the plain route from the stored locations in their stored order, with start and
        // end pins at the first and last location. The route list is added even when it is empty,
        // so addLine still reports a drawn route.
        CLog.v(TAG, "updateMapUnscored start");

        List<LatLng> downsampledTrack = new ArrayList<LatLng>();
        if (trip != null && trip.locations != null && trip.locations.size() != 0) {
            for (SimpleLocation obj : trip.locations) {

                double lat = obj.getLatitude();
                double lon = obj.getLongitude();
                LatLng latlon = new LatLng(lat, lon);
                downsampledTrack.add(latlon);
            }

            markers.add(getStartEndMarker(true, trip.locations.get(0)));
            markers.add(getStartEndMarker(false, trip.locations.get(trip.locations.size() - 1)));

        }
        lines[ROUTE_INDEX].addLine(downsampledTrack);

        CLog.v(TAG, "updateMapUnscored end");
    }

    /**
     * set the entire view of the given markers.
     * Takes into account current height of the view so that map markers will not show behind map view overlay & footer
     * Attempt to put the map in the center of screen (no obstruction)
     */
    public void setVisibleCoordinateBounds(final LatLngBounds latLngBounds, final boolean animate) {
        // Repeats the fit done at the end of onPostExecute. It uses the fallback box while the
        // footer or card has no height, otherwise it fits to the strip and shifts by
        // centerYOffset. Icon padding and the 20 x 20 px retry apply as there. Every branch moves
        // the camera with moveCamera.
        mPositionedCamera = true;

        CLog.v(TAG, "setVisibleCoordinateBounds " + latLngBounds);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                //1. get top and the bottom of mapOverlay view, since this is where it won't show
                // -----
                //                <= padding to add TOP (map overlay)
                // ------
                //                <= keeps some space with map outline
                //
                // ------         <= keeps some space with map outline
                //                <= padding to add Bottom (footer)
                // -----

                if (mFooterAnimated.getHeight() == 0 || mMapTripSummaryContainer.getHeight() == 0) {
                    double minimumSidePadding = getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
                    int paddingLeft = logAndUpdateMetrics((int) (mWidth - 2 * (minimumSidePadding * 2)), true);
                    int paddingTop = logAndUpdateMetrics((int) (mHeight - 2 * mFooterAnimated.getHeight()
                            - 2 * mMapTripSummaryContainer.getHeight() - 2 * (minimumSidePadding * 2)), false);
                    CLog.i(TAG, null,
                            " New Width " + paddingLeft
                                    + " New Height " + paddingTop
                                    + " padding is 0  LatLang is " + latLngBounds.toString(), null);
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingLeft, paddingTop, 0));
                } else {
                    int y = mFooterAnimated.getTop() - mMapTripSummaryContainer.getBottom();
                    int paddingTop = logAndUpdateMetrics(y, false);
                    int paddingLeft = logAndUpdateMetrics(mFooterAnimated.getWidth(), true);
                    CLog.i(TAG, null, "LatLang is " + latLngBounds.toString(), null);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            latLngBounds, paddingLeft,
                            paddingTop, 0));

                    int centerYOffset = (mapFragment.getView().getHeight() / 2) - (y / 2) - mMapTripSummaryContainer.getBottom();
                    int newLatTop = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).y;
                    int newLongTop = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).x;

                    LatLng clockCorner = googleMap.getProjection().fromScreenLocation(new Point(newLongTop, newLatTop + centerYOffset));

                    int newLatBottom = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).y;
                    int newLongBottom = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).x;
                    LatLng counterCornerClock = googleMap.getProjection().fromScreenLocation(new Point(newLongBottom, newLatBottom + centerYOffset));

                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.map_marker_start);
                    int padding = getAdjustedPadding(icon.getHeight(), paddingLeft, paddingTop, 0.2);
                    CLog.i(TAG, null,
                            " New Width " + paddingLeft
                                    + " New Height " + paddingTop
                                    + " padding is " + padding
                                    + " LatLang is " + counterCornerClock.toString() + ":" + clockCorner.toString(), null);
                    try {
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(new LatLngBounds(counterCornerClock, clockCorner), paddingLeft, paddingTop, padding));
                    } catch (Exception e) {
                        CLog.e(TAG, e.getMessage() != null ? e.getMessage()
                                : "View size is still too small after modified padding is applied");
                        CLog.i(TAG, null,
                                " New Width " + paddingLeft
                                        + " New Height " + paddingTop
                                        + " padding is " + icon.getHeight()
                                        + " LatLang is " + counterCornerClock.toString() + ":" + clockCorner.toString(), null);
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(new LatLngBounds(counterCornerClock, clockCorner), MIN_WIDTH_MAP, MIN_HEIGHT_MAP, 0));
                    }
                }
            }
        });
    }

    /**
     * Live marker created from these options, or null when they were never added to the map for
     * this activity.
     */
    public Marker getMarker(MarkerOptions options) {
        return mMarkerMap.get(options);
    }

    /**
     * Builds marker options for one SDK event, or returns null for an unknown type so the caller
     * skips it. Speeds convert to miles when preferred, so a 20 km/h change becomes 12.4 mph.
     * Braking, acceleration and cornering get visible icons and a snippet from speed change or
     * turn rate, else from the g value. Phone motion and speeding use the shared transparent icon.
     * Calling and tapping use a letter icon or the distraction icon, depending on remote config.
     */
    @Deprecated
    @SuppressLint("StringFormatMatches")
    private MarkerOptions getMarker(MapEvent event) {
        int titleId;
        String desc = "";
        BitmapDescriptor icon;
        float dv = event.speedDeltaKmh;
        double kmh = event.speedKmh;
        double limit = event.speedLimitKmh;
        String speedUnit = getString(R.string.mapTripkph);
        if (isMilesPreferred()) {
            dv *= KMS_TO_MILES_CONSTANT;
            limit *= KMS_TO_MILES_CONSTANT;
            kmh *= KMS_TO_MILES_CONSTANT;
            speedUnit = getString(R.string.mapTripmph);
        }
        String timestamp = mTimeFormatter.format(event.ts);
        // event type ordinals: 0 braking, 1 acceleration, 2 cornering, 3 phone motion, 4 speeding, 5 calling, 6 tapping
        switch (event.eventType.ordinal()) {
            case 0: {
                if (dv != 0 && event.durationForSpeedDeltaSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventBrake), timestamp, dv, speedUnit, event.durationForSpeedDeltaSec);
                } else if (event.value != 0 && event.durationSec > 0) {
                    // Dividing by standard gravity 9.80665 expresses value in g; 4.9 gives about
                    // 0.50.
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_braking);
                titleId = event.isSevere ? R.string.mapTripSevereBraking : R.string.mapTripLegendBraking;
                break;
            }
            case 1: {
                if (dv != 0 && event.durationForSpeedDeltaSec >= 0) {
                    desc = String.format(getString(R.string.mapTripEventAcc), timestamp, dv, speedUnit, event.durationForSpeedDeltaSec);
                } else if (event.value != 0 && event.durationSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_accel);
                titleId = event.isSevere ? R.string.mapTripSevereAcceleration : R.string.mapTripLegendAcceleration;
                break;
            }
            case 2: {
                if (event.turnDps != 0 && kmh > 0) {
                    desc = String.format(getString(R.string.mapTripEventCorner), timestamp, event.turnDps, kmh, speedUnit);
                } else if (event.value != 0 && event.durationSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_cornering);
                titleId = event.isSevere ? R.string.mapTripSevereCornering : R.string.mapTripLegendCornering;
                break;
            }
            case 3: {
                // Without premium display the title comes from Utils by event type and the text is
                // filled in below. With premium display a generic distraction title and a
                // formatted description are used.
                titleId = !isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(event.eventType) :
                        R.string.scoreBreakdownKeyDistraction;
                if (isPremiumDistractionEventsDisplayEnabled) {
                    desc = Utils.getFormattedDistractionString(this, timestamp, kmh,
                            speedUnit, getString(R.string.scoreBreakdownKeyPhoneMotion));
                }
                icon = getTransparentIcon();
                break;
            }
            case 4: {
                titleId = R.string.mapTripSpeedingTitle;
                desc = getFormattedSpeedingString(timestamp, limit, kmh, speedUnit);
                icon = getTransparentIcon();
                break;
            }
            // Calling sets no description, so the default text below applies.
            case 5: {
                titleId = R.string.mapTripCalling;
                icon = DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        getIcon(R.drawable.map_marker_calling) : getIcon(R.drawable.map_marker_distraction);
                break;
            }
            case 6: {
                titleId = !isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(event.eventType) :
                        R.string.scoreBreakdownKeyDistraction;
                if (isPremiumDistractionEventsDisplayEnabled) {
                    desc = Utils.getFormattedDistractionString(this, timestamp, kmh,
                            speedUnit, getString(R.string.mapTripTapping));
                }
                icon = DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        getIcon(R.drawable.map_marker_tapping) : getIcon(R.drawable.map_marker_distraction);
                break;
            }
            default: {
                CLog.w(TAG, "unknown event type " + event.eventType + " " + event, null);
                return null;
            }
        }

        // Fallback text for any event still without a description. It includes the converted speed
        // when that is not negative, otherwise only the time.
        if (desc.isEmpty()) {
            if (kmh >= 0) {
                desc = String.format(getString(R.string.mapTripEventDefault), timestamp, kmh, speedUnit);
            } else {
                desc = String.format(getString(R.string.mapTripEventDefaultNoSpeed), timestamp);
            }
        }
        MarkerOptions m = new MarkerOptions()
                .position(new LatLng(event.lat, event.lon))
                .title(getString(titleId))
                .snippet(desc)
                .anchor(0.5f, 1.0f)
                .icon(icon);
        return m;
    }

    /**
     * V1 counterpart of the SDK marker builder, with the same cases and texts. value, turnDps, lat
     * and lon are boxed numbers unboxed here, so they must be non-null in the cases that read
     * them.
     */
    @SuppressLint("StringFormatMatches")
    public MarkerOptions getMarker(EventV1 event) {
        int titleId;
        String desc = "";
        BitmapDescriptor icon;
        float dv = event.speedDeltaKmh;
        double kmh = event.speedKmh;
        double limit = event.speedLimitKmh;
        String speedUnit = getString(R.string.mapTripkph);
        if (isMilesPreferred()) {
            dv *= KMS_TO_MILES_CONSTANT;
            limit *= KMS_TO_MILES_CONSTANT;
            kmh *= KMS_TO_MILES_CONSTANT;
            speedUnit = getString(R.string.mapTripmph);
        }
        String timestamp = mTimeFormatter.format(event.ts);
        // event type ordinals: 0 braking, 1 acceleration, 2 cornering, 3 phone motion, 4 speeding, 5 calling, 6 tapping
        switch (event.mapEventType.ordinal()) {
            case 0: {
                if (dv != 0 && event.durationForSpeedDeltaSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventBrake), timestamp, dv, speedUnit, event.durationForSpeedDeltaSec);
                } else if (event.value.doubleValue() != 0 && event.durationSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_braking);
                titleId = event.isSevere ? R.string.mapTripSevereBraking : R.string.mapTripLegendBraking;
                break;
            }
            case 1: {
                if (dv != 0 && event.durationForSpeedDeltaSec >= 0) {
                    desc = String.format(getString(R.string.mapTripEventAcc), timestamp, dv, speedUnit, event.durationForSpeedDeltaSec);
                } else if (event.value.doubleValue() != 0 && event.durationSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_accel);
                titleId = event.isSevere ? R.string.mapTripSevereAcceleration : R.string.mapTripLegendAcceleration;
                break;
            }
            case 2: {
                if (event.turnDps.floatValue() != 0 && kmh > 0) {
                    desc = String.format(getString(R.string.mapTripEventCorner), timestamp, event.turnDps, kmh, speedUnit);
                } else if (event.value.doubleValue() != 0 && event.durationSec > 0) {
                    desc = String.format(getString(R.string.mapTripEventG), timestamp, event.value.doubleValue() / 9.80665, event.durationSec);
                }
                icon = getIcon(R.drawable.map_marker_cornering);
                titleId = event.isSevere ? R.string.mapTripSevereCornering : R.string.mapTripLegendCornering;
                break;
            }
            case 3: {
                titleId = !isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(event.mapEventType) :
                        R.string.scoreBreakdownKeyDistraction;
                if (isPremiumDistractionEventsDisplayEnabled) {
                    desc = Utils.getFormattedDistractionString(this, timestamp, kmh,
                            speedUnit, getString(R.string.scoreBreakdownKeyPhoneMotion));
                }
                icon = getTransparentIcon();
                break;
            }
            case 4: {
                titleId = R.string.mapTripSpeedingTitle;
                desc = getFormattedSpeedingString(timestamp, limit, kmh, speedUnit);
                icon = getTransparentIcon();
                break;
            }
            case 5: {
                titleId = R.string.mapTripCalling;
                icon = DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        getIcon(R.drawable.map_marker_calling) : getIcon(R.drawable.map_marker_distraction);
                break;
            }
            case 6: {
                titleId = !isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(event.mapEventType) :
                        R.string.scoreBreakdownKeyDistraction;
                if (isPremiumDistractionEventsDisplayEnabled) {
                    desc = Utils.getFormattedDistractionString(this, timestamp, kmh,
                            speedUnit, getString(R.string.mapTripTapping));
                }
                icon = DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        getIcon(R.drawable.map_marker_tapping) : getIcon(R.drawable.map_marker_distraction);
                break;
            }
            default: {
                CLog.w(TAG, "unknown event type " + event.mapEventType + " " + event, null);
                return null;
            }
        }

        if (desc.isEmpty()) {
            if (kmh >= 0) {
                desc = String.format(getString(R.string.mapTripEventDefault), timestamp, kmh, speedUnit);
            } else {
                desc = String.format(getString(R.string.mapTripEventDefaultNoSpeed), timestamp);
            }
        }
        MarkerOptions m = new MarkerOptions()
                .position(new LatLng(event.lat.floatValue(), event.lon.floatValue()))
                .title(getString(titleId))
                .snippet(desc)
                .anchor(0.5f, 1.0f)
                .icon(icon);
        return m;
    }

    /**
     * Creates an invisible marker at the midpoint of the leg ending at curWaypoint. This happens
     * when that waypoint is distracted, or speeding with a positive limit and max speed. The
     * marker goes into markers and every created issue into speedingDistractionMarkers. addIssue
     * then files it in the distraction list when distracted, else in the speeding list. Nothing is
     * created when remote config suppresses inferred events.
     */
    @Deprecated
    @SuppressLint("StringFormatMatches")
    private void addTransparentMarker(MapWaypoint prevWaypoint, MapWaypoint curWaypoint, List<MarkerOptions> markers, List<DisplayIssue> speedingMarkers, List<DisplayIssue> phoneMotionTrack, HashSet<DisplayIssue> speedingDistractionMarkers) {
        boolean isSpeeding = (curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_HIGH || curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM || curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_LOW) && curWaypoint.speedLimitKmh > 0 && curWaypoint.maxSpeedKmh > 0;
        boolean isDistracted = (curWaypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED);
        if (!isDistracted && !isSpeeding) {
            CLog.v(TAG, "No speeding or distraction info in waypoint=" + curWaypoint);
        } else {
            String date = mTimeFormatter.format(curWaypoint.ts);
            double speedLimitKmh = curWaypoint.speedLimitKmh;
            String speedUnit = getString(R.string.mapTripkph);
            double maxSpeedKmh = curWaypoint.maxSpeedKmh;
            // Computed before the mile conversion, so the ratio has no unit: 110 over a 100 km/h
            // limit gives 1.1. A distracted-only waypoint with a zero limit gives Infinity, or NaN
            // when max speed is also 0.
            double magnitude = maxSpeedKmh / speedLimitKmh;
            if (isMilesPreferred()) {
                speedLimitKmh *= KMS_TO_MILES_CONSTANT;
                maxSpeedKmh *= KMS_TO_MILES_CONSTANT;
                speedUnit = getString(R.string.mapTripmph);
            }
            // Specifying this icon is misleading so not displaying an icon
            int titleId = R.string.mapTripSpeedingTitle;
            MapEventType eventType = MapEventType.SPEEDING;
            String desc = null;
            // A waypoint that is both keeps eventType SPEEDING and gets the combined title, but
            // markerList below files it in the distraction list.
            if (isSpeeding && isDistracted) {
                titleId = R.string.mapTripSpeedingAndDistractionTitle;
            } else if (isDistracted) {
                eventType = MapEventType.PHONE_MOVED;
                titleId = !isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(eventType) :
                        R.string.scoreBreakdownKeyDistraction;
                desc = !isPremiumDistractionEventsDisplayEnabled ? "" : Utils.getFormattedDistractionString(this, date, maxSpeedKmh,
                        speedUnit, getString(R.string.scoreBreakdownKeyPhoneMotion));
            }

            // Speeding text wins whenever speeding applies. A distraction-only waypoint without a
            // premium description falls back to the default speed text.
            if (isSpeeding) {
                desc = getFormattedSpeedingString(date, speedLimitKmh, maxSpeedKmh, speedUnit);
            } else if (isDistracted && desc.isEmpty()) {
                if (maxSpeedKmh >= 0) {
                    desc = String.format(getString(R.string.mapTripEventDefault), date, maxSpeedKmh, speedUnit);
                } else {
                    desc = String.format(getString(R.string.mapTripEventDefaultNoSpeed), date);
                }
            }

            if (!shouldSuppressInferredSpeedAndDistraction()) {
                LatLng position = midPoint(prevWaypoint.lat, prevWaypoint.lon, curWaypoint.lat, curWaypoint.lon);
                MarkerOptions m = new MarkerOptions()
                        .position(position)
                        .title(getString(titleId))
                        .snippet(desc)
                        .icon(getTransparentIcon());
                markers.add(m);
                DisplayIssue di = new DisplayIssue(eventType, curWaypoint.ts.getTime(), m, magnitude);
                speedingDistractionMarkers.add(di);
                List<DisplayIssue> markerList = isDistracted ? phoneMotionTrack : speedingMarkers;
                addIssue(di, markerList, position);
            }
        }
    }

    /**
     * V1 counterpart of the SDK inferred-marker builder. A speeding or distraction kind configured
     * as suppressed does not count here, so on its own it creates no marker.
     */
    @SuppressLint("StringFormatMatches")
    public void addTransparentMarker(MapWayPointV1 prevWaypoint, MapWayPointV1 curWaypoint, List<MarkerOptions> markers, List<DisplayIssue> speedingMarkers, List<DisplayIssue> phoneMotionTrack, HashSet<DisplayIssue> speedingDistractionMarkers) {
        boolean isSpeeding = (curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_HIGH || curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM || curWaypoint.primaryLineType == MapPrimaryLineType.SPEEDING_LOW) && curWaypoint.speedLimitKmh > 0 && curWaypoint.maxSpeedKmh > 0
                && !Utils.shouldSuppressEvent(this, Integer.valueOf(Utils.getRawEventType(MapEventType.SPEEDING)));
        boolean isDistracted = (curWaypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED)
                && !Utils.shouldSuppressEvent(this, Integer.valueOf(Utils.getRawEventType(MapEventType.PHONE_MOVED)));

        if (!isDistracted && !isSpeeding) {
            CLog.v(TAG, "No speeding or distraction info in waypoint=" + curWaypoint);
        } else {
            String date = mTimeFormatter.format(curWaypoint.ts);
            double speedLimitKmh = curWaypoint.speedLimitKmh;
            String speedUnit = getString(R.string.mapTripkph);
            double maxSpeedKmh = curWaypoint.maxSpeedKmh;
            double magnitude = maxSpeedKmh / speedLimitKmh;
            if (isMilesPreferred()) {
                speedLimitKmh *= KMS_TO_MILES_CONSTANT;
                maxSpeedKmh *= KMS_TO_MILES_CONSTANT;
                speedUnit = getString(R.string.mapTripmph);
            }
            // Specifying this icon is misleading so not displaying an icon
            int titleId = R.string.mapTripSpeedingTitle;
            MapEventType eventType = MapEventType.SPEEDING;
            String desc = null;
            if (isSpeeding && isDistracted) {
                titleId = R.string.mapTripSpeedingAndDistractionTitle;
            } else if (isDistracted) {
                titleId = isPremiumDistractionEventsDisplayEnabled ? Utils.getDistractionTitle(MapEventType.PHONE_MOVED) :
                        R.string.scoreBreakdownKeyDistraction;
                desc = !isPremiumDistractionEventsDisplayEnabled ? "" : Utils.getFormattedDistractionString(this, date, maxSpeedKmh,
                        speedUnit, getString(R.string.scoreBreakdownKeyPhoneMotion));
                eventType = MapEventType.PHONE_MOVED;
            }

            if (isSpeeding) {
                desc = getFormattedSpeedingString(date, speedLimitKmh, maxSpeedKmh, speedUnit);
            } else if (isDistracted && desc.isEmpty()) {
                if (maxSpeedKmh >= 0) {
                    desc = String.format(getString(R.string.mapTripEventDefault), date, maxSpeedKmh, speedUnit);
                } else {
                    desc = String.format(getString(R.string.mapTripEventDefaultNoSpeed), date);
                }
            }

            if (!shouldSuppressInferredSpeedAndDistraction()) {
                LatLng position = midPoint(prevWaypoint.lat, prevWaypoint.lon, curWaypoint.lat, curWaypoint.lon);
                MarkerOptions m = new MarkerOptions()
                        .position(position)
                        .title(getString(titleId))
                        .snippet(desc)
                        .icon(getTransparentIcon());
                markers.add(m);
                DisplayIssue di = new DisplayIssue(eventType, curWaypoint.ts.getTime(), m, magnitude);
                speedingDistractionMarkers.add(di);
                List<DisplayIssue> markerList = isDistracted ? phoneMotionTrack : speedingMarkers;
                addIssue(di, markerList, position);
            }
        }
    }

    public BitmapDescriptor getIcon(int resourceId) {
        return BitmapDescriptorFactory.fromResource(resourceId);
    }

    /**
     * Start or end pin whose anchor is its bottom centre at the location. The formatted time
     * becomes the snippet, and a timestamp of 0 leaves the snippet null.
     */
    public MarkerOptions getStartEndMarker(boolean start, long ts, LatLng latLng) {
        int iconId = start ? R.drawable.map_marker_start : R.drawable.map_marker_end;
        String title = start ? getString(R.string.mapTripStart) : getString(R.string.mapTripEnd);
        String snippet = null;
        if (ts != 0) {
            Date d = new Date(ts);
            snippet = mTimeFormatter.format(ts);
        }
        MarkerOptions result = new MarkerOptions()
                .position(latLng)
                .title(title)
                .snippet(snippet)
                .anchor(0.5f, 1.0f)
                .icon(getIcon(iconId));
        return result;
    }

    /**
     * SimpleLocation form used for unscored tracks; it delegates with the location's own
     * timestamp.
     */
    public MarkerOptions getStartEndMarker(boolean start, SimpleLocation sl) {
        LatLng latLng = new LatLng(sl.getLatitude(), sl.getLongitude());

        long ts = sl.getTimestamp();
        return getStartEndMarker(start, ts, latLng);
    }

    /**
     * Returns a cached bitmap twice the icon's height, with the icon drawn in the top half and the
     * bottom half left transparent. Each resource is decoded once and stays in mIconCache for the
     * activity's lifetime.
     */
    public Bitmap getCenteredIcon(int iconId) {

        if (!mIconCache.containsKey(iconId)) {

            Bitmap icon = BitmapFactory.decodeResource(getResources(), iconId);
            Bitmap resultBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight() * 2,
                    Bitmap.Config.ARGB_8888);
            Canvas combineImages = new Canvas(resultBitmap);
            combineImages.drawBitmap(icon, 0, 0, null);
            mIconCache.put(iconId, resultBitmap);
        }
        return mIconCache.get(iconId);
    }

    /**
     * Decodes the small square drawable on first use and returns the same descriptor afterwards.
     */
    private BitmapDescriptor getTransparentIcon() {

        if (mTransparentIcon == null) {

            mTransparentIcon = BitmapDescriptorFactory.fromResource(R.drawable.transparent_square_small);
        }
        return mTransparentIcon;
    }

    /**
     * Maps a line index to a colour resource id. LINE_SEGMENT_TYPES selects the distraction
     * interior colour, and the route or any unknown index gets the plain waypoint colour.
     */
    public int getOutlineColor(int lineType) {
        int lineColor = R.color.map_waypoints;
        switch (lineType) {
            case ESTIMATED_INDEX:
                lineColor = R.color.map_inferred;
                break;
            case SPEEDING_INDEX:
                lineColor = R.color.map_speeding;
                break;
            case DISTRACTION_INDEX:
                lineColor = R.color.map_phone_motion_exterior;
                break;
            case LINE_SEGMENT_TYPES:
                lineColor = R.color.map_phone_motion_interior;
                break;
        }
        return lineColor;

    }

    /**
     * calculate the center of 2 geographical points
     *
     * @param lat1 latitude of the first point
     * @param lon1 longitude of the first point
     * @param lat2 latitude of the second point
     * @param lon2 longitude of the second point
     */
    public static LatLng midPoint(double lat1, double lon1, double lat2,
                                  double lon2) {

        // Spherical midpoint on the great circle rather than the average of the coordinates. For
        // (0, 0) and (0, 90): Bx = 0 and By = 1, so latitude is atan2(0, √2) = 0 and longitude is
        // atan2(1, 1) = 45°, giving (0, 45).
        double dlon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double Bx = Math.cos(lat2) * Math.cos(dlon);
        double By = Math.cos(lat2) * Math.sin(dlon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));

    }

    /**
     * Action-bar title built by the trip adapter from the start timestamp and the trip's time
     * zone; trip.start must be set.
     */
    public Spanned getScreenTitle(TripSummary trip) {
        return mTripAdapter.formatDateTime(trip.start.ts, false, trip.tz, false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void setCategoryRatingVisibility(boolean visible) {
        mCategoryRatingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enters map exploring. The up button becomes a close icon, and the footer, overlay, summary
     * card and label button hide. The event card appears only when showIssue has already set an
     * event name, and tapping it leaves the mode. Gestures are not switched on here; the overlay's
     * touch listener schedules that.
     */
    public void startInteractiveMode() {

        if (mIsInteractiveMode) return;

        CLog.v(TAG, "startInteractiveMode");
        mIsInteractiveMode = true;

        // Clear nav icon to 'x' icon for user to return back to view
        getSupportActionBar().setHomeAsUpIndicator(
                Utils.getTintedDrawable(this, ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp),
                        ContextCompat.getColor(this, R.color.nav_icon_tint)));

        mFooterAnimated.setVisibility(View.GONE);
        mTransparentLayer.setVisibility(View.GONE);
        mMapTripSummaryContainer.setVisibility(View.GONE);

        setTripLabelingVisibility(View.GONE);
        if (!TextUtils.isEmpty(mEventName.getText())) {
            mDriveEventInfoContainer.setVisibility(View.VISIBLE);
            mDriveEventInfoContainer.bringToFront();
        }
        mDriveEventInfoLayout.setOnClickListener(
                view -> stopInteractiveMode()
        );


        mNextMarkerLeft.bringToFront();
        mNextMarkerRight.bringToFront();
    }

    /**
     * Restores the summary layout and removes the camera listener, so camera moves no longer show
     * the centre button. It turns gestures off, cancelling any pending enable, and closes all info
     * windows. Finally it reapplies the footer rule, because the footer was just made visible
     * unconditionally.
     */
    public void stopInteractiveMode() {

        if (!mIsInteractiveMode) return;

        CLog.v(TAG, "stopInteractiveMode");

        // Revert to chevron arrow for user to interact
        getSupportActionBar().setHomeAsUpIndicator(
                Utils.getTintedDrawable(this, ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp),
                        ContextCompat.getColor(this, R.color.nav_icon_tint)));

        mIsInteractiveMode = false;

        mFooterAnimated.setVisibility(View.VISIBLE);
        mTransparentLayer.setVisibility(View.VISIBLE);
        mMapTripSummaryContainer.setVisibility(View.VISIBLE);
        setTripLabelingVisibility(View.VISIBLE);
        mDriveEventInfoLayout.setOnClickListener(null);
        mDriveEventInfoContainer.setVisibility(View.GONE);
        mCenterMapButton.setVisibility(View.GONE);

        mapFragment.getMapAsync(googleMap -> {
            googleMap.setOnCameraChangeListener(null);
            disableGestures(googleMap);
        });
        // hide any open info window
        for (MarkerOptions o : mMarkerMap.keySet()) {
            Marker m = mMarkerMap.get(o);
            if (m != null) {
                m.hideInfoWindow();
            }
        }

        updateScoreBreakdown();
    }

    /**
     * Removing the pending runnable first stops a delayed enable from switching gestures back on
     * after the mode has ended.
     */
    private void disableGestures(GoogleMap googleMap) {
        mHandler.removeCallbacks(mEnableGestures);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Posted by enableGestures. It asks mapFragment for the map again rather than keeping a
     * reference to one.
     */
    public Runnable mEnableGestures = () -> {
        mapFragment.getMapAsync(googleMap -> {
            CLog.d(TAG, "enabling gestures");
            googleMap.getUiSettings().setAllGesturesEnabled(true);
        });
    };

    /**
     * Removing before posting leaves only one pending runnable, due delay ms after the latest
     * call.
     */
    private void enableGestures(GoogleMap googleMap, long delay) {
        mHandler.removeCallbacks(mEnableGestures);
        mHandler.postDelayed(mEnableGestures, delay);
    }

    // accessor used by the touch listener InteractiveMapTouchListener
    static void enableGesturesFor(TripDetailActivity activity, GoogleMap googleMap, long delay) {
        activity.enableGestures(googleMap, delay);
    }

    /**
     * Renders mProcessedTripSummary. It disposes any earlier parse and sets the title, overall
     * rating, label button, summary row and score breakdown. It then decides mIsScored and, once
     * the map is ready, parses the trip on an IO thread and draws it. Returns the shown summary
     * when returnTrip is true, else null.
     */
    @SuppressLint("ApplySharedPref")
    public ProcessedTripSummary showTrip(boolean returnTrip) {
        disposeRequestsIfRequired();

        final ProcessedTripSummary tripDetails = this.mProcessedTripSummary;

        if (getResources().getBoolean(R.bool.useTripDateAsTitle)) {
            setActionBarTitle(getScreenTitle(tripDetails));
        } else {
            setActionBarTitle(getResources().getString(R.string.trip_details));
        }

        handleTripRating(tripDetails);

        ((ImageView) mTripClassificationButton.findViewById(R.id.imgb_classification))
                .setImageResource(mTripAdapter.getImageResId(mModel.getTripManager()
                        .getEffectiveLabel(tripDetails), true));
        mClassificationDesc.setText(userTransportationMode[mModel.getTripManager()
                .getEffectiveLabel(tripDetails).ordinal()]);


        //we use same format so we can (re)use existing BusinessPrivate edit dialog
        mTripAdapter.fillView(tripDetails, mTripSummary, null, true, false);
        mTripClassificationButton.setOnClickListener(vw -> mTripAdapter.showTransportationDialogSingle(new TripAdapter.EditRow(tripDetails, mTripSummary, mMainLayout), true));

        fillScoreBreakdown(tripDetails);

        // Scored means labelled as driver, with or without distraction, and fully processed. This
        // gates the footer, the gesture lock and the score card in screenshots.
        mIsScored = mModel.getTripManager().getEffectiveLabel(tripDetails) == UserTransportationMode.DRIVER ||
                mModel.getTripManager().getEffectiveLabel(tripDetails) == UserTransportationMode.DRIVER_NO_DISTRACTION;
        mIsScored = (mIsScored && tripDetails.tripState == TripState.COMPLETE);
        updateScoreBreakdown();

        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            // doOnEvent runs updateProgress on the main thread before onPostExecute gets the same
            // result, so latLngBounds is ready for the camera fit. doOnEvent also runs on error;
            // updateProgress then receives null and shows the no-data toast before the error is
            // logged.
            mMapParsingDisposable = Single.fromCallable(() -> doInBackgroundAsync(tripDetails))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent((trip, e) -> updateProgress(trip))
                    .subscribe(this::onPostExecute, e -> {
                        CLog.e(TAG, "Error on post execute when inflating drive details", e);
                    });
        });
        // Labelling state is applied immediately, without waiting for the parse.
        shouldAllowLabelling(tripDetails);
        return returnTrip ? tripDetails : null;
    }

    private void disposeRequestsIfRequired() {
        if (mMapParsingDisposable != null && !mMapParsingDisposable.isDisposed()) mMapParsingDisposable.dispose();
    }

    /**
     * compute the bounds to display for the given trip
     */
    private void updateProgress(final MapTrip mapTrip) {
        // When in the foreground, computes latLngBounds from the trip's bounding box corners. A
        // null trip or a box without extent instead gets bounds from latitude -85 to 85 on one
        // meridian. It also disables the tap-to-interact overlay and shows the no-data toast.
        CLog.v(TAG, "onProgressUpdate setting bounds, mIsForeground=" + mIsForeground);

        if (!mIsForeground) {
            return;
        }

        if (mapTrip == null || mapTrip.boundingBox.minLat == mapTrip.boundingBox.maxLat || mapTrip.boundingBox.minLon == mapTrip.boundingBox.maxLon) {
            CLog.w(TAG, "LoadMapTask not displaying. mapTrip " + (mapTrip == null ? "null" : "not null"), null);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(-85, -180));
            builder.include(new LatLng(85, -180));
            latLngBounds = builder.build();
            mTransparentLayer.setOnTouchListener(null);
            toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(mapTrip.boundingBox.maxLat, mapTrip.boundingBox.maxLon));
        builder.include(new LatLng(mapTrip.boundingBox.minLat, mapTrip.boundingBox.minLon));
        latLngBounds = builder.build();
        CLog.v(TAG, "setVisibleCoordinateBounds file");
    }

    /**
     * True when the box has no extent in latitude or longitude, as for a trip of a single point;
     * doInBackgroundAsync then discards the trip.
     */
    private boolean checkPointsInMapHelper(MapTrip mapTrip) {
        return mapTrip.boundingBox.maxLat == mapTrip.boundingBox.minLat ||
                mapTrip.boundingBox.maxLon == mapTrip.boundingBox.minLon;
    }

    /**
     * Back first leaves interactive mode. Only from summary mode does it go to the dispatcher and
     * leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (mIsInteractiveMode) {
            stopInteractiveMode();
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * swiping left decrements the position
     */
    private void onSwipeLeft() {
        // Moves to the previous trip. At position 0 it shows a toast and stays. Otherwise it loads
        // the trip at the new position from the day list or the full list and resets the adapter
        // to it. It then clears the map, redraws and updates the arrows.
        List<ProcessedTripSummary> filteredList = new ArrayList<>();
        int pos = mTripListPosition;
        do {
            pos--;
            if (pos < 0) {
                CLog.v(TAG, "onSwipeLeft: out of bounds");
                //show a toast message to prompt user to swipe the other way
                Toast.makeText(this, getString(R.string.tripListNoContent), Toast.LENGTH_SHORT).show();
                //boundary check, can't move any further
                return;
            }
        } while (mProcessedTripSummary.tagOnly); // skip tags

        mTripListPosition = pos;

        if (filterByDay) {
            SummaryManager summaryManager = ((DwApplication) getApplication()).getSummaryManager();
            filteredList = summaryManager.getTripsForVisibleDate();
            mProcessedTripSummary = filteredList.get(mTripListPosition);
        } else {
            mProcessedTripSummary = tripList.trips.get(mTripListPosition);
        }

        setTripAdapterFirstItem();
        removeAllAnnotations();
        showTrip(false);

        if (filterByDay) {
            updateTripNavigationButtonVisibilityForDay(filteredList);
        } else {
            updateTripNavigationButtonVisibility();
        }
    }

    /**
     * Mirror of onSwipeLeft toward later positions, with the upper limit taken from
     * tripList.trips. A position of -1 is treated as 0 first.
     */
    private void onSwipeRight() {
        List<ProcessedTripSummary> filteredList = new ArrayList<>();
        if (mTripListPosition == -1) {
            mTripListPosition = 0;
        }
        int pos = mTripListPosition;
        do {
            pos++;
            if (pos >= tripList.trips.size()) {
                CLog.v(TAG, "onSwipeRight: out of bounds");
                Toast.makeText(TripDetailActivity.this, getString(R.string.tripListNoContent), Toast.LENGTH_SHORT).show();
                //boundary check, can't move any further
                return;
            }
        } while (mProcessedTripSummary.tagOnly);//skip tags

        mTripListPosition = pos;
        if (filterByDay) {
            SummaryManager summaryManager = ((DwApplication) getApplication()).getSummaryManager();
            filteredList = summaryManager.getTripsForVisibleDate();
            mProcessedTripSummary = filteredList.get(mTripListPosition);
        } else {
            mProcessedTripSummary = tripList.trips.get(mTripListPosition);
        }

        setTripAdapterFirstItem();
        removeAllAnnotations();
        showTrip(false);

        if (filterByDay) {
            updateTripNavigationButtonVisibilityForDay(filteredList);
        } else {
            updateTripNavigationButtonVisibility();
        }
    }

    /**
     * Resets the adapter so it holds just the newly shown trip, then refreshes and notifies it.
     */
    private void setTripAdapterFirstItem() {
        mTripAdapter.clear();
        mTripAdapter.add(mProcessedTripSummary);
        mTripAdapter.refresh();
        mTripAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the left arrow at position 0 and the right arrow at the last index; with 5 trips,
     * position 4 hides right and shows left. INVISIBLE keeps the arrows' space in the layout.
     */
    private void updateTripNavigationButtonVisibility() {
        if (tripList == null) return;
        if (mTripListPosition <= 0) {  //position is zero indexed
            mNavigationLeft.setVisibility(View.INVISIBLE);
        } else {
            mNavigationLeft.setVisibility(View.VISIBLE);
        }

        if (tripList.trips.size() == 1 || mTripListPosition + 1 >= tripList.trips.size()) {
            mNavigationRight.setVisibility(View.INVISIBLE);
        } else {
            mNavigationRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule, measured against the size of the filtered day list.
     */
    private void updateTripNavigationButtonVisibilityForDay(List<ProcessedTripSummary> filteredList) {
        if (mTripListPosition <= 0) {  //position is zero indexed
            mNavigationLeft.setVisibility(View.INVISIBLE);
        } else {
            mNavigationLeft.setVisibility(View.VISIBLE);
        }

        if (mTripListPosition + 1 >= filteredList.size()) {
            mNavigationRight.setVisibility(View.INVISIBLE);
        } else {
            mNavigationRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The footer shows only when resources allow the score card and the trip is scored.
     */
    public void updateScoreBreakdown() {
        if (mShouldShowScoreCard && mIsScored) {

            mFooterAnimated.setVisibility(View.VISIBLE);
        } else {
            mFooterAnimated.setVisibility(View.GONE);
        }
    }

    /**
     * Animates to the issue and opens its info window when the camera arrives. Arrival means
     * latitude and longitude times 100, truncated to ints, both match the target. So any target in
     * the same hundredth of a degree counts: 47.6062 and 47.6001 both give 4760. This listener
     * replaces the one from onPostExecute.
     */
    public void zoomToIssue(final DisplayIssue i, final GoogleMap gMap) {
        mapFeedbackMarker = null;
        final MarkerOptions mo = i.marker;
        final int targetLat = (int) (mo.getPosition().latitude * 100);
        final int targetLon = (int) (mo.getPosition().longitude * 100);

        gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                int curLat = (int) (cameraPosition.target.latitude * 100);
                int curLon = (int) (cameraPosition.target.longitude * 100);
                if (curLat == targetLat && curLon == targetLon) {
                    // remove the listener so the info window does not trigger further camera changes
                    gMap.setOnCameraChangeListener(null);
                    Marker m = getMarker(i.marker);
                    if (m != null) {
                        m.showInfoWindow();
                    }
                    mapFeedbackMarker = new MapFeedbackMarker(mo.getPosition().latitude, mo.getPosition().longitude,
                            mo.getTitle(), mo.getSnippet());
                }
            }
        });
        gMap.animateCamera(CameraUpdateFactory.newLatLng(mo.getPosition()), CAMERA_SCROLL_QUICK, null);
    }

    /**
     * Fills the event card. The n-of-m number, based on mDisplayIssueIndex, appears only for
     * issues in the numbered list. The name depends on label and premium settings, and the
     * category star rating is shown. The issue is also kept for feedback.
     */
    public void showIssue(final DisplayIssue i, final GoogleMap gMap) {
        // display information about this issue
        MarkerOptions marker = i.marker;

        if (issues.contains(i)) {
            mEventNumber.setVisibility(View.VISIBLE);
            mEventNumber.setText(String.format(getString(R.string.mapTripEventNumber), mDisplayIssueIndex + 1, issues.size()));
        } else {
            mEventNumber.setVisibility(View.GONE);
        }
        // Phone motion on a trip labelled driver-without-distraction is shown as passenger phone
        // use.
        if (mModel.getTripManager().getEffectiveLabel(trip) == com.talvario.sdk.types.UserTransportationMode.DRIVER_NO_DISTRACTION &&
                i.eventType == MapEventType.PHONE_MOVED) {
            mEventName.setText(R.string.trip_event_name_passenger_used_phone);
        } else if (isPremiumDistractionEventsDisplayEnabled && i.eventType == MapEventType.PHONE_MOVED) {
            mEventName.setText(R.string.mapTripLegendPremiumPhoneMotion);
        } else if (isPremiumDistractionEventsDisplayEnabled && i.eventType == MapEventType.TAPPING) {
            mEventName.setText(R.string.mapTripLegendPremiumScreenTapping);
        } else {
            mEventName.setText(getString(R.string.mapTripEventName, marker.getTitle()));
        }
        showRating(i.eventType);
        mLastIssueShown = i;
    }

    /**
     * Advances and wraps to 0 past the end, then shows and zooms to the issue; with 3 issues the
     * index runs 1, 2, 0. The issues list must not be empty.
     */
    public void showNextIssue(final GoogleMap gMap) {
        mFirebaseAnalytics.logEvent(this.getParent(), AppAnalyticsScreenDw.NEXT_RISK_EVENT.getCategory());

        mDisplayIssueIndex++;
        if (mDisplayIssueIndex >= issues.size()) mDisplayIssueIndex = 0;
        showIssue(issues.get(mDisplayIssueIndex), gMap);
        zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
    }

    /**
     * Takes the trip's star rating for the event's category by ordinal; types without a category
     * get 0. The bar is then chosen with the same inclusive thresholds as handleTripRating.
     */
    public void showRating(MapEventType type) {
        float rating;
        // event type ordinals: 0 braking, 1 acceleration, 2 cornering, 3 phone motion, 4 speeding
        switch (type.ordinal()) {
            case 0:
                rating = trip.starRatingBrake;
                break;
            case 1:
                rating = trip.starRatingAccel;
                break;
            case 2:
                rating = trip.starRatingTurn;
                break;
            case 3:
                rating = trip.starRatingPhoneMotion;
                break;
            case 4:
                rating = trip.starRatingSpeeding;
                break;
            default:
                rating = 0;
                break;
        }

        if (rating <= DwApp.RATING_LOW) {
            mCategoryRatingLow.setRating(rating);
            mCategoryRatingLow.setVisibility(View.VISIBLE);
            mCategoryRating.setVisibility(View.GONE);
            mCategoryRatingMedium.setVisibility(View.GONE);
        } else if (rating <= DwApp.RATING_MEDIUM) {
            mCategoryRatingMedium.setRating(rating);
            mCategoryRatingMedium.setVisibility(View.VISIBLE);
            mCategoryRating.setVisibility(View.GONE);
            mCategoryRatingLow.setVisibility(View.GONE);
        } else {
            mCategoryRating.setRating(rating);
            mCategoryRating.setVisibility(View.VISIBLE);
            mCategoryRatingLow.setVisibility(View.GONE);
            mCategoryRatingMedium.setVisibility(View.GONE);
        }
    }

    /**
     * Steps back and wraps to the last issue when below 0, so with 3 issues, going back from 0
     * lands on 2.
     */
    public void showPrevIssue(final GoogleMap gMap) {
        mDisplayIssueIndex--;
        if (mDisplayIssueIndex < 0) mDisplayIssueIndex = issues.size() - 1;
        showIssue(issues.get(mDisplayIssueIndex), gMap);
        zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
    }

    /**
     * Marketing key for the text explaining the last shown event's category. Speeding uses a
     * different key when the popup omits the limit. Ordinal 5 and any other type without a case
     * give an empty key.
     */
    public String marketingForEvent() {
        // event type ordinals: 0 braking, 1 acceleration, 2 cornering, 3 phone motion, 4 speeding, 6 tapping
        switch (mLastIssueShown.eventType.ordinal()) {
            case 0:
                return "FEEDBACK_BRAKE";
            case 1:
                return "FEEDBACK_ACCEL";
            case 2:
                return "FEEDBACK_TURN";
            case 3:
                return "FEEDBACK_DISTRACTION";
            case 4:
                return showSpeedingPopupWithoutSpeedLimit ?
                        "FEEDBACK_SPEEDING_WITHOUT_LIMIT_INFO" : "FEEDBACK_SPEEDING";
            case 6:
                return "FEEDBACK_SCREEN_TAPPING";
        }
        return "";
    }

    /**
     * Explains the tapped event. The title depends on premium settings or the marker. The message
     * is the marker snippet followed by the marketing HTML reduced to plain text. Done only closes
     * the dialog; when allowed, the support button opens TripDetailFeedbackDialog for the event
     * type. A profile reload is requested first, and its result arrives later through
     * onProfileLoaded.
     */
    public void showFeedbackDialog() {
        if (mLastIssueShown == null) {
            return;
        }

        // load profile so the dialog is informed by brandings
        mModel.getAccountManager().loadProfile();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (isPremiumDistractionEventsDisplayEnabled && mLastIssueShown.eventType == MapEventType.PHONE_MOVED) {
            builder.setTitle(R.string.scoreBreakdownKeyPhoneMotion);
        } else if (isPremiumDistractionEventsDisplayEnabled && mLastIssueShown.eventType == MapEventType.TAPPING) {
            builder.setTitle(R.string.mapTripTapping);
        } else {
            builder.setTitle(currentMarker.getTitle());
        }

        String marketingKey = marketingForEvent();
        MarketingMaterial material = mMarketing.resolve(marketingKey);
        String description = "";
        if (material == null) {
            CLog.w(TAG, "Missing description for event type " + mLastIssueShown.eventType, null);
        } else {
            description = Html.fromHtml(material.html).toString().trim();
        }

        String userFeedbackString = currentMarker.getSnippet();

        if (isPremiumDistractionEventsDisplayEnabled && userFeedbackString != null) {
            // In premium mode the text up to and including the first bar and the character after
            // it is dropped, so "10:02 | 54 km/h" becomes "54 km/h". Math.min keeps the start
            // inside the string when the bar is the last character.
            int separator = userFeedbackString.indexOf("|");
            if (separator >= 0) {
                userFeedbackString = userFeedbackString.substring(Math.min(separator + 2, userFeedbackString.length()));
            }
        }

        if (userFeedbackString == null || userFeedbackString.isEmpty()) {
            builder.setMessage(description);
        } else {
            builder.setMessage(userFeedbackString + "\n\n" + description);
        }

        builder.setPositiveButton(R.string.mapFeedbackDone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (getResources().getBoolean(R.bool.canContactSupportForMapEvent)) {
            builder.setNeutralButton(R.string.mapFeedbackSupport, (dialog, which) -> {
                TripDetailFeedbackDialog feedbackDialog = TripDetailFeedbackDialog.newInstance(mLastIssueShown.eventType,
                        TripDetailActivity.this, isPremiumDistractionEventsDisplayEnabled);
                feedbackDialog.show(getSupportFragmentManager(), "TripDetailFeedbackDialog");
            });
        }

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends feedback with the current camera target and zoom, the last tapped marker if any, the
     * event type, and the expected limit in km/h. An empty limit sends 0, and a limit typed in mph
     * is converted, so 30 becomes 48.28. The text must parse as a double.
     */
    public void collectAndSendFeedbackData(final String feedbackComment, final String expectedSpeedLimitString) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CameraPosition position = googleMap.getCameraPosition();
                MapFeedbackCamera mapFeedbackCamera = new MapFeedbackCamera(position.target.latitude, position.target.longitude,
                        position.zoom);

                double expectedLimitD = 0;
                if (!expectedSpeedLimitString.isEmpty()) {
                    expectedLimitD = Double.parseDouble(expectedSpeedLimitString);
                }
                if (isMilesPreferred()) {
                    expectedLimitD *= MPH_KPH_CONSTANT;
                }

                MapFeedbackRequest request = new MapFeedbackRequest(mProcessedTripSummary.driveId,
                        mLastIssueShown.eventType, expectedLimitD, isMilesPreferred(), feedbackComment,
                        mapFeedbackCamera, mapFeedbackMarker);
                mModel.getSupportManager().mapFeedbackRequest(request, null);
            }
        });
    }

    /**
     * Builds a new breakdown adapter for the trip on each call. It fills custom rows in
     * score_container when fetchConfiguredScores returns any, otherwise the default breakdown
     * view. SummaryManager is fetched from the application if onCreate has not set it yet.
     */
    public void fillScoreBreakdown(ProcessedTripSummary tripDetails) {
        if (summaryManager == null) {
            if (getApplication() == null) {
                CLog.w(TAG, "fillScoreBreakdown | summaryManager AND getApplication() both null; aborting", null);
                return;
            }
            summaryManager = ((DwApplication) this.getApplication()).getSummaryManager();
        }

        scoreBreakdownAdapter = new ScoreBreakdownAdapter(this, tripDetails, summaryManager);
        List<List<String>> keyValuePairs = scoreBreakdownAdapter.fetchConfiguredScores();

        if (!keyValuePairs.isEmpty()) {
            scoreBreakdownAdapter.fillCustomViews(this.findViewById(R.id.score_container), keyValuePairs);
        } else {
            scoreBreakdownAdapter.fillViews(this.findViewById(R.id.mapScoreBreakdown));
        }
    }

    /**
     * Speeds are rounded to whole numbers, so 88.6 becomes 89. With a limit the snippet receives
     * time, limit and speed; the no-limit variant receives time, speed and unit. Both values are
     * expected in the already chosen unit.
     */
    public String getFormattedSpeedingString(String timestamp, double limit, double kmh, String speedUnit) {
        return !showSpeedingPopupWithoutSpeedLimit ? String.format(Locale.getDefault(),
                getString(R.string.mapTripSpeedingSnippet), timestamp, (int) Math.round(limit), (int) Math.round(kmh)) :
                String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippetWithoutSpeedLimit),
                        timestamp, (int) Math.round(kmh), speedUnit);
    }

    /**
     * With trip labelling disabled the button stays hidden, whatever visibility is requested.
     */
    private void setTripLabelingVisibility(int visibility) {
        if (!getResources().getBoolean(R.bool.enableTripLabeling)) {
            mTripClassificationButton.setVisibility(View.GONE);
        } else {
            mTripClassificationButton.setVisibility(visibility);
        }
    }

    /**
     * For a trip that cannot be relabelled, the button shows the inactive icon, ignores clicks and
     * gets the white_two background. Otherwise, on first use with the tip enabled, the preference
     * is cleared with commit before the tip is shown, so the tip appears once. In the remaining
     * case the button gets a white background.
     */
    @SuppressLint("ApplySharedPref")
    private void shouldAllowLabelling(final ProcessedTripSummary trip) {
        if (!mTripAdapter.canLabelTrip(trip)) {
            ((ImageView) mTripClassificationButton.findViewById(R.id.imgb_classification))
                    .setImageResource(mTripAdapter.getImageResId(mModel.getTripManager()
                            .getEffectiveLabel(trip), false));
            mTripClassificationButton.setOnClickListener(null);
            mTripClassificationButton.setBackgroundColor(getResources().getColor(R.color.white_two));

        } else {
            if (getResources().getBoolean(R.bool.showTripLabelingDialog)
                    && getResources().getBoolean(R.bool.enableTripLabeling)
                    && Sp.get().getBoolean(PREF_KEY_SHOULD_SHOW_TRIP_LABEL_TIP_DIALOG, true)) {
                Sp.get().edit().putBoolean(PREF_KEY_SHOULD_SHOW_TRIP_LABEL_TIP_DIALOG, false).commit();
                showTripLabelTipDialog();
            } else {
                mTripClassificationButton.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Puts the label button above the tip overlay: from API 21, elevation 10 for the button
     * against 8 for the overlay. The dialog does not dim the screen. However it is dismissed, the
     * white background returns and the overlay is hidden.
     */
    private void showTripLabelTipDialog() {
        mTripClassificationButton.setBackgroundColor(getResources().getColor(R.color.trip_label_button_tip_highlight));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTripClassificationButton.setZ(10f);
            mTripLabelTipDialogOverlay.setZ(8.0f);
        }

        mTripLabelTipDialogOverlay.setVisibility(View.VISIBLE);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.trip_label_hint_dialog_title);
        builder.setMessage(R.string.trip_label_hint_dialog_message);
        builder.setPositiveButton(R.string.trip_label_hint_dialog_ack_button, (dialog, which) -> dialog.dismiss());

        final Dialog dialog = builder.create();

        dialog.setOnDismissListener(dialog1 -> {
            mTripClassificationButton.setBackgroundColor(getResources().getColor(R.color.white));
            mTripLabelTipDialogOverlay.setVisibility(View.GONE);
        });

        // do not dim the activity behind the dialog
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Blocking GET of the drive from the V1 drives endpoint, run on the IO thread of
     * doInBackgroundAsync. On HTTP 200 the response goes to DrivesApiHandler with this activity as
     * the ForceRefreshDrive callback, and the database is read again. Any other status or an
     * exception is only logged.
     */
    private void forceFetchTrip(String driveId) {
        CLog.e(TAG, "Drive Not found in DB. Requesting drive " + trip.driveId + " from V1 api again");
        String url = DrivesApiHandler.BaseEndPointsV1.DRIVES.buildUrl()
                .appendPathSegment(driveId)
                .build();

        try {
            PassThruRequester.SynchronousResponse response = PassThroughManager.mManager.getPassThruRequester()
                    .synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null);
            if (response.httpCode == 200) {
                DrivesApiHandler.getInstance().syncForcedFetchDriveDetails(response.response, this);
                CLog.i("forceFetchTrip", null, " Response successful on retry", null);
                driveDetails = mDatabaseAccessLayer.getJoinedDriveForId(trip.driveId);
            } else {
                CLog.e(TAG, " Response unsuccessful on force fetch for driveId " + driveId);
            }
        } catch (Exception e) {
            CLog.e(TAG, " Response unsuccessful on force fetch for driveId " + driveId, e);
        }
    }

    /**
     * Reruns the parse and draw for the trip last parsed. The Disposable is discarded, so
     * disposeRequestsIfRequired does not cancel this run.
     */
    @Override
    @SuppressLint("CheckResult")
    public void handleForceRefresh() {
        // refresh the screen
        Single.fromCallable(() -> doInBackgroundAsync(trip))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((trip, e) -> updateProgress(trip))
                .subscribe(this::onPostExecute, e -> CLog.e(TAG, "Error on post execute when inflating drive details", e));
    }

    /**
     * Logs the message and shows it as a toast; the resource-id overload resolves the string
     * first.
     */
    public void toast(String tag, String msg, int duration) {
        CLog.i(tag, null, "toast: " + msg, null);
        Toast.makeText(this, msg, duration).show();
    }

    public void toast(String tag, int resId, int duration) {
        toast(tag, getString(resId), duration);
    }

}
