/*
 * Binds ProcessedTripSummary items into trip-list rows and runs the dialogs that relabel trips by
 * transportation mode. getView and the fillView overloads reuse row views through a DriveHolder
 * kept in the view tag. They fill location, distance and duration, vehicle, map image, start time,
 * status text, rating bars, label icon and the bulk-edit checkbox. State read during binding
 * (today and yesterday calendars, the miles preference, the Wi-Fi-only upload flag, the GMT time
 * formatter) comes from refresh, which runs in the constructor and again whenever a caller wants
 * it reread. setBulkEdit creates or clears the set of selected trip ids that row checkboxes update
 * and bulkEditClicked submits, and both the single and bulk label flows build their picker through
 * getTransportationDialog, whose grid adapters the click listeners then use to turn a grid
 * position into a mode.
 */
package com.talvario.drivewell.adapters;

import androidx.core.text.HtmlCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import androidx.appcompat.app.AppCompatActivity;
import app.compat.action.BulkEditCallback;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

import app.text.TextHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * ArrayAdapter of trip summaries whose rows come in two layouts, a compact one and a full one.
 * Only the full layout gets map, rating, status, checkbox and label handling.
 */
public class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {

    /**
     * Log tag, also passed to requestStaticMap together with each trip.
     */
    public static String TAG = TripAdapter.class.getSimpleName();
    /**
     * Preference keys that store an epoch-millisecond time; a stored 0 (or a missing key) reads
     * back as null from the matching getter.
     */
    public static String PREF_SHOWED_LABEL_DIALOG_TIME = "PREF_SHOWED_LABEL_DIALOG_TIME";
    public static String PREF_SHOWED_RECORDING_DIALOG_TIME = "PREF_SHOWED_RECORDING_DIALOG_TIME";
    /**
     * Source of the trip manager (effective labels, drive labels, label writes) and of
     * configuration flags such as Wi-Fi-only upload and the active drive detector.
     */
    public final Model mModel;
    public final GeocodeAdapter mGeocodeAdapter;
    public final AppModelActivity mActivity;
    /**
     * Date-only and time-only formatters from ConfigUtils. mTimeFormatter has its time zone reset
     * on every formatDateTime call, so formatTime sees whichever zone was set last.
     */
    public final DateFormat mDateFormatter;
    public final DateFormat mTimeFormatter;
    public LayoutInflater mInflater;
    /**
     * Day boundaries used by formatDate and formatDateTime to print "today" or "yesterday"; they
     * are fixed when refresh runs, so they go stale across midnight until refresh is called again.
     */
    public Calendar mToday;
    public Calendar mYesterday;
    /**
     * Grid adapters rebuilt by every getTransportationDialog call. The item-click listeners
     * compare parent.getAdapter() against these to decide which adapter maps the clicked position
     * to a mode.
     */
    public TransportationModeAdapter mTransportationModeAdapter;
    public TransportationModeAdapterForDriving mTransportationModeAdapterDriving;
    /**
     * Format string used by formatDistance, chosen by refresh from the miles or kilometres
     * resource.
     */
    public String mFloatDistanceFormat;
    public boolean mShowMiles = false;
    public boolean mIsWiFiOnlyPreference = false;
    /**
     * Mirrors whether bulk edit is on; getTransportationDialog reads it to pick the plural prompt.
     */
    public boolean mBulkActive = false;
    /**
     * Screen reported with the cancel-button tap events in the picker dialog.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TRIP_DETAILS;
    /**
     * Non-null while bulk edit is active: holds the ids of the trips whose checkbox is selected.
     */
    public Set<String> mBulkEditTripIds;
    /**
     * The last bulk picker shown, kept so setBulkEdit(false) can dismiss it if it is still open.
     */
    public Dialog bulkEditDialog;
    public AppAnalyticsManager mAnalyticsManager;
    /**
     * Time formatter fixed to GMT, used by formatTime for tag-only trips; its 12- or 24-hour
     * pattern is chosen in refresh.
     */
    public DateFormat mTagOnlyTimeFormatter;
    /**
     * Both flags are recomputed in getTransportationDialog. The show*Dialog methods read
     * isTripLabelNewDesignEnabled only after calling it, so the flag matches the dialog just
     * built.
     */
    public boolean isTripLabelNewDesignEnabled = false;
    public boolean isDriverPhoneUseByPassengerEnabled = false;
    public MapDataReader mReader;
    /**
     * Resource flag. When true the row background follows the effective label; when false it
     * follows the trip's classification label.
     */
    public final boolean mTripListColorBackgroundByEffectiveLabel;
    public final boolean mEnableBusinessPrivateLabels;
    public AppAnalyticsLogger analyticsLogger;

    /**
     * Reads resource flags and formatters once, then calls refresh. refresh uses mGeocodeAdapter,
     * so it has to run after that field is set.
     */
    public TripAdapter(AppModelActivity activity) {
        super(activity, R.layout.trip_summary_new);
        // With automatic notification off, changes through add, remove or clear do not redraw the
        // list until notifyDataSetChanged is called.
        setNotifyOnChange(false);
        mModel = activity.getModel();
        mActivity = activity;
        mAnalyticsManager = ((DwApplication) activity.getApplication()).getAnalyticsManager();
        mReader = new MapDataReader(mActivity);

        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        mDateFormatter = ConfigUtils.getDateFormat(getContext(), true);
        mTimeFormatter = ConfigUtils.getDateFormat(getContext(), false);

        mTripListColorBackgroundByEffectiveLabel = mActivity.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);
        mEnableBusinessPrivateLabels = mActivity.getResources().getBoolean(R.bool.enableBusinessPrivateLabels);

        refresh();
    }

    /**
     * Rereads the settings that rows depend on: the day boundaries, the units preference and
     * format, the Wi-Fi-only flag and the tag-only time formatter, then passes the refresh on to
     * the geocode adapter. Call it before rebinding when the date or preferences may have changed.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Yesterday is today's instant moved back one calendar day; only its year and day-of-year
        // are compared later.
        mYesterday.add(Calendar.DATE, -1);
        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();

        if (mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }

        // Follows the device 12/24-hour setting for tag-only times; the 'GMT' literal is printed
        // after the time.
        if (android.text.format.DateFormat.is24HourFormat(mActivity)) {
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        // The formatter's zone must match the literal GMT suffix, so tag-only times are always
        // shown in GMT rather than in the device zone.
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mGeocodeAdapter.refresh();
    }

    /**
     * Convenience overload with no label override, so the full fillView looks up the trip's
     * effective label itself.
     */
    public View fillView(ProcessedTripSummary item, View convertView, ViewGroup parent, boolean compact, boolean isAlternateDashEnabled) {
        return fillView(item, convertView, parent, null, compact, isAlternateDashEnabled);
    }

    /**
     * Fills one row for a trip and returns the view to show. labelOverride, when non-null,
     * replaces the stored effective label. showTransportationDialogSingle uses this to show a new
     * pick before the trip manager has stored it. compact chooses the smaller layout and skips all
     * map, rating, status, checkbox and label work.
     */
    public View fillView(ProcessedTripSummary item, View convertView, ViewGroup parent,
                            UserTransportationMode labelOverride, boolean compact, boolean isAlternateDashEnabled) {
        final DriveHolder holder;

        // A recycled convertView is reused as is, so a caller that mixes compact and full rows in
        // one list must not hand back a view of the other layout.
        if (convertView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (compact) {
                convertView = mInflater.inflate(R.layout.trip_summary_new, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.trip_summary2, parent, false);
            }
        }
        // The holder is built once per inflated view and cached in its tag; findViewById returns
        // null for ids the chosen layout lacks, which is why most fields below are null-checked.
        if (convertView.getTag() != null) {
            holder = (DriveHolder) convertView.getTag();
        } else {
            holder = new DriveHolder();
            holder.lowBattery = (ImageView) convertView.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) convertView.findViewById(R.id.driveStartTimeTextView);
            holder.location = (TextView) convertView.findViewById(R.id.driveLocationTextView);
            holder.notScoredView = (ImageView) convertView.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) convertView.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) convertView.findViewById(R.id.driveLabelImageView);
            holder.labelText = convertView.findViewById(R.id.label_title);
            holder.labelLayout = convertView.findViewById(R.id.label_layout);
            // Bolding is applied only when the holder is created, so it is not repeated on every
            // rebind.
            if (holder.labelText != null) {
                holder.labelText.setTypeface(holder.labelText.getTypeface(), Typeface.BOLD);
            }
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) convertView.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) convertView.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar) convertView.findViewById(R.id.driveRatingBarMedium);
            holder.container = (ViewGroup) convertView.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) convertView.findViewById(R.id.driveVehicleName);
            holder.map = (ImageView) convertView.findViewById(R.id.map);
            holder.distanceForDuration = (TextView) convertView.findViewById(R.id.driveDistanceForDurationTextView);
            holder.mapNavigationLeft = (ImageView) convertView.findViewById(R.id.mapNavigationLeft);
            holder.mapNavigationRight = (ImageView) convertView.findViewById(R.id.mapNavigationRight);
            holder.mapContainer = (RelativeLayout) convertView.findViewById(R.id.map_container);
            holder.startStopSummary = (ViewGroup) convertView.findViewById(R.id.mapTripSummaryContainer);
            holder.tripCard = (CardView) convertView.findViewById(R.id.trip_card);
            holder.bottomContainer = (RelativeLayout) convertView.findViewById(R.id.bottom_container);
            holder.ratingBarContainer = (FrameLayout) convertView.findViewById(R.id.rating_bar_container);
            convertView.setTag(holder);
        }

        // Only layouts with a start/stop summary block get city and time text; missing values
        // become empty strings so recycled rows do not keep an older trip's text.
        if (holder.startStopSummary != null) {
            GeocodeAdapter.GeoStartStopSpec startStopSpec = mGeocodeAdapter.getGeoSpec(item);
            TextView startCityTextView = holder.startStopSummary.findViewById(R.id.txt_start_city);
            TextView endCityTextView = holder.startStopSummary.findViewById(R.id.txt_end_city);
            TextView startTimeTextView = holder.startStopSummary.findViewById(R.id.txt_start_time);
            TextView endTimeTextView = holder.startStopSummary.findViewById(R.id.txt_end_time);
            TextView durationDistanceTextView = holder.startStopSummary.findViewById(R.id.driveDistanceForDurationTextView);

            startCityTextView.setText(startStopSpec.getStartCity() != null ? startStopSpec.getStartCity() : "");
            endCityTextView.setText(startStopSpec.getEndCity() != null ? startStopSpec.getEndCity() : "");
            startTimeTextView.setText(startStopSpec.getStartTime() != null ? startStopSpec.getStartTime() : "");
            endTimeTextView.setText(startStopSpec.getEndTime() != null ? startStopSpec.getEndTime() : "");

            // The summary duration gets a " | " separator in front, so a spec duration of "25 min"
            // shows as " | 25 min"; with no duration the field is cleared.
            String distanceDuration = startStopSpec.getDuration() != null ?
                    TextHelper.newBuilderFrom(" | ").append(startStopSpec.getDuration()).toString() : "";
            durationDistanceTextView.setText(distanceDuration);
        }
        if (holder.location != null) {
            // Tag-only trips have no phone location, so a fixed message replaces the geocoded
            // route.
            if (item.tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                CharSequence geoLocation = mGeocodeAdapter.getGeoLocation(item.start, item.end, GeocodeAdapter.Length.LONG);
                if (geoLocation != null) {
                    holder.location.setText(geoLocation);
                    holder.location.setVisibility(View.VISIBLE);
                } else if (compact) {
                    holder.location.setText("");
                    holder.location.setVisibility(View.VISIBLE);
                } else {
                    holder.location.setVisibility(View.GONE);
                }
            }
        }
        if (holder.distanceForDuration != null) {
            String duration = formatDuration(item.getDurationMillis());
            // Tag-only trips show only a duration; others show map-matched distance plus duration,
            // passed through HTML parsing because the resource string may hold markup.
            if (!item.tagOnly) {
                String distance = formatDistance(item.distanceMapmatchedKm);
                holder.distanceForDuration.setText(HtmlCompat.fromHtml(mActivity.getString(R.string.tripItemDistanceForDuration, distance, duration), 0));
            } else {
                holder.distanceForDuration.setText(String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly), duration));
            }
        }
        if (holder.vehicleName != null) {
            setVehiclesName(item, compact, holder.vehicleName);
        }
        if (!compact) {
            if (holder.lowBattery != null) {
                // The listener is set on every bind, even when the icon is hidden;
                // showHideRatingBar decides its visibility.
                holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(mActivity,
                                mActivity.getString(R.string.trip_low_battery_info),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (holder.map != null) {
                // Map rules: a recording trip hides both the map and the bottom bar, any other
                // incomplete or tag-only trip shows the placeholder image, and only a complete
                // phone trip requests a rendered map.
                if (item.tagOnly || item.tripState != TripState.COMPLETE) {
                    if (item.tripState == TripState.RECORDING) {
                        holder.map.setVisibility(View.GONE);
                        holder.bottomContainer.setVisibility(View.GONE);
                    } else {
                        holder.map.setVisibility(View.VISIBLE);
                        holder.bottomContainer.setVisibility(View.VISIBLE);
                        holder.map.setImageResource(R.drawable.no_trip_data);
                    }
                } else {
                    holder.map.setVisibility(View.VISIBLE);
                    holder.bottomContainer.setVisibility(View.VISIBLE);
                    ((DwApp) mActivity).requestStaticMap(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            holder.map.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.map.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onError(Throwable e) {
                            holder.map.setImageResource(R.drawable.no_trip_data);
                        }

                        @Override
                        public void onComplete() {
                        }
                    }, TAG, item);
                }
            }
            // With no override the row shows the trip manager's effective label, which drives the
            // status text, rating bars, label icon and background below.
            if (labelOverride == null) {
                labelOverride = mModel.getTripManager().getEffectiveLabel(item);
            }

            // Start time is formatted in the trip's own time zone with the date included; a
            // missing start stamp clears the field.
            if (item.start != null && item.start.ts != null) {
                holder.startTime.setText(formatDateTime(item.start.ts, true, item.tz, isAlternateDashEnabled));
            } else {
                holder.startTime.setText("");
            }

            // A status of 0 means no status message. For example, a complete trip labelled DRIVER
            // whose stopReason is USER_LABEL gets the stopped-manually text, while one with
            // starRating -1 that is not tag-only gets the insufficient-data text. A complete trip
            // with any non-driver label keeps 0 here.
            int status = 0;
            TripState tripState = item.tripState;
            if (tripState == TripState.COMPLETE) {
                // a driven trip gets no score when it was stopped manually or has insufficient data
                if (labelOverride == UserTransportationMode.DRIVER || labelOverride == UserTransportationMode.DRIVER_NO_DISTRACTION) {
                    if (item.stopReason == DriveStartStopMethod.USER_LABEL) {
                        status = R.string.trip_status_no_score_stopped_manually;
                    } else if (!item.tagOnly && item.starRating < 0.0) {
                        status = R.string.trip_status_no_score_insufficient_data;
                    }
                }
            } else {
                // Incomplete trips get a message per state; WAITING_FOR_UPLOAD distinguishes
                // waiting for Wi-Fi from waiting for any network using the preference read in
                // refresh.
                switch (tripState) {
                    case RECORDING:
                        status = R.string.trip_status_recording;
                        break;
                    case WAITING_FOR_UPLOAD:
                        status = mIsWiFiOnlyPreference ?
                                R.string.trip_status_waiting_for_wifi_network :
                                R.string.trip_status_waiting_for_network;
                        break;
                    case WAITING_FOR_RESULTS:
                        status = R.string.trip_status_waiting_for_results;
                        break;
                    case ERROR:
                        status = R.string.trip_status_error;
                        break;
                    default:
                        break;
                }
            }
            // Rating and status display depend on a resource flag; when it is off, those views
            // keep whatever state the layout or an earlier bind left.
            if(convertView.getResources().getBoolean(R.bool.shouldDisplayTripsRating)) {
                showHideRatingBar(status, holder, labelOverride, item);
            }

            // A non-null id set means bulk edit is on. Recording and tag-only trips cannot be
            // selected, so their checkbox is made INVISIBLE (keeping its space) and loses its
            // listener.
            if (mBulkEditTripIds != null) {
                if (item.tripState == TripState.RECORDING || item.tagOnly) {
                    holder.checkBoxContainer.setVisibility(View.INVISIBLE);
                    holder.checkBox.setOnClickListener(null);
                } else {
                    holder.checkBoxContainer.setVisibility(View.VISIBLE);
                    // Checked state is restored from the set on every bind because recycled rows
                    // still carry the previous trip's check mark.
                    if (mBulkEditTripIds.contains(item.driveId)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    // Each click toggles this trip's id in the shared set, which bulkEditClicked
                    // later submits as a whole.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.tripState != TripState.RECORDING) {
                                if (mBulkEditTripIds.contains(item.driveId)) {
                                    mBulkEditTripIds.remove(item.driveId);
                                } else {
                                    mBulkEditTripIds.add(item.driveId);
                                }
                            }
                        }
                    });
                }
            } else {
                // Outside bulk edit the checkbox column is removed from layout and its listener
                // cleared so a recycled row cannot change a stale set.
                holder.checkBox.setOnClickListener(null);
                holder.checkBoxContainer.setVisibility(View.GONE);
            }
            // When labelling is disabled, the label icon keeps whatever state the layout or an
            // earlier bind left, and the block below hides it.
            final boolean enableTripLabeling = getContext().getResources().getBoolean(R.bool.enableTripLabeling);
            if(enableTripLabeling) {
                showTransportationLabel(holder, labelOverride, item);
            }
            // The label stays visible for any complete trip. It is clickable only when the trip is
            // not tag-only and canLabelTrip still allows it; otherwise the listeners are removed.
            if (tripState == TripState.COMPLETE && enableTripLabeling) {
                if (!item.tagOnly && canLabelTrip(item)) {
                    setTripLabelVisibility(holder, true);
                    // Final copies let the click listener capture the row view and the label in
                    // use at bind time.
                    final View convertViewDash = convertView;
                    final UserTransportationMode labelOverrideDash = labelOverride;
                    View.OnClickListener labelClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Label clicks are ignored during bulk edit, where selection is done
                            // with the checkboxes.
                            if (mBulkEditTripIds == null) {
                                final EditRow row = new EditRow(item, convertViewDash, parent);
                                // The state is checked again at click time. A trip that reads as
                                // recording first gets a confirmation dialog, and OK opens the
                                // picker.
                                if (item.tripState == TripState.RECORDING) {
                                    DialogInterface.OnClickListener cancelTripLabelListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    };

                                    DialogInterface.OnClickListener tripLabelOptionsListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showTransportationDialogSingle(row, compact);
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
                                            .setMessage(R.string.selectTransporationModeRecordingDriveMessage)
                                            .setPositiveButton(R.string.OK, tripLabelOptionsListener)
                                            .setNegativeButton(R.string.Cancel, cancelTripLabelListener);
                                    builder.show();
                                } else if (labelOverrideDash != null) {
                                    showTransportationDialogSingle(row, compact);
                                }
                            }
                        }
                    };
                    // The icon and, when the layout has one, the label card share the same
                    // listener, so either one opens the picker.
                    holder.labelImage.setOnClickListener(labelClickListener);
                    if (holder.labelLayout != null) {
                        holder.labelLayout.setOnClickListener(labelClickListener);
                    }
                } else {
                    setTripLabelVisibility(holder, true);
                    holder.labelImage.setOnClickListener(null);
                    if (holder.labelLayout != null) {
                        holder.labelLayout.setOnClickListener(null);
                    }
                }
            } else {
                // Incomplete trips or disabled labelling hide the label. Only the icon's listener
                // is cleared here because a hidden card cannot be clicked.
                setTripLabelVisibility(holder, false);
                holder.labelImage.setOnClickListener(null);
            }
        }
        return convertView;
    }

    /**
     * Shows or hides the label icon and, when the layout has one, the label card together.
     */
    private void setTripLabelVisibility(DriveHolder holder, final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        holder.labelImage.setVisibility(visibility);
        if (holder.labelLayout != null) {
            holder.labelLayout.setVisibility(visibility);
        }
    }

    /**
     * Opens the bulk picker only when at least one trip is selected; with a null or empty
     * selection the callback finishes at once without changing any label.
     */
    public void bulkEditClicked(final BulkEditCallback callback) {
        if (mBulkEditTripIds != null && mBulkEditTripIds.size() > 0) {
            showTransportationDialogBulk(callback);
        } else {
            callback.onDone();
        }
    }

    /**
     * Builds the picker, then attaches one listener to each grid so any pick applies to every
     * selected trip. The dialog is kept in bulkEditDialog so leaving bulk edit can close it.
     */
    private void showTransportationDialogBulk(final BulkEditCallback callback) {
        final GridAlertDialog dialogHolder = getTransportationDialog();
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a network the pick is rejected with an explanation and the picker stays
                // open, so no label is written.
                if (!mModel.isNetworkAvailable()) {
                    showDialog(R.string.network_unavailable, R.string.labelling_network_required);
                    return;
                }
                UserTransportationMode mode;
                // The clicked grid's adapter decides which position-to-mode mapping applies; in
                // the old design only mTransportationModeAdapter exists, so the first branch is
                // always taken there.
                if (parent.getAdapter() == mTransportationModeAdapter) {
                    mode = mTransportationModeAdapter.getMode(position);
                } else {
                    mode = mTransportationModeAdapterDriving.getMode(position);
                }
                TextHelper.logVerboseObject("recording user selected mode ", mode, TAG);
                if (mBulkEditTripIds != null) {
                    // One call relabels the whole selected set. callback.onDone runs before the
                    // dismiss, and the mode is posted on the bus only when summaries are enabled.
                    mModel.getTripManager().setUserTransportationMode(mBulkEditTripIds, mode);
                } else {
                    CLog.e(TAG, "mBulkEditTripIds was null, please resolve this issue");
                }
                callback.onDone();
                dialogHolder.dialog.dismiss();
                if (((DwApplication) mActivity.getApplication()).enabledSummaries()) {
                    BusProvider.bus.post(mode);
                }
            }
        };
        // Only the new design has a separate not-driving grid; in the old design that field is
        // null.
        if (isTripLabelNewDesignEnabled) {
            dialogHolder.gridViewNotDriving.setOnItemClickListener(onItemClickListener);
        }
        dialogHolder.gridView.setOnItemClickListener(onItemClickListener);
        bulkEditDialog = dialogHolder.dialog;
        bulkEditDialog.show();
    }

    /**
     * Simple one-button alert; it returns without showing anything when there is no activity.
     */
    private void showDialog(int title, int body) {
        if (mActivity == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //noop
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Picks how a full row shows its score. A non-zero status shows that text on a grey card, a
     * tag-only trip shows nothing on a white card, a driver label shows one of three rating bars,
     * and any other label shows the no-score text on a grey card.
     */
    private void showHideRatingBar(int status, DriveHolder holder, UserTransportationMode labelOverride, ProcessedTripSummary item) {
        // When the config says to hide ratings, the whole container is hidden; the branches below
        // still set the status text and card colour.
        if (ConfigUtils.shouldHideRatingBar(mActivity)) {
            holder.ratingBarContainer.setVisibility(View.GONE);
        }

        if (status != 0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(status));
            holder.status.setVisibility(View.VISIBLE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_gray_7));
        } else if (item.tagOnly) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
        } else {
            holder.status.setVisibility(View.GONE);
            holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            if (labelOverride == UserTransportationMode.DRIVER || labelOverride == UserTransportationMode.DRIVER_NO_DISTRACTION) {
                // The bar used depends on the DwApp thresholds: a rating at or below RATING_LOW
                // uses the low bar, one at or below RATING_MEDIUM uses the medium bar, and
                // anything higher uses the default bar. Exactly one bar is visible afterwards.
                if (item.starRating <= DwApp.RATING_LOW) {
                    holder.ratingBarLow.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.ratingBarLow.setRating(item.starRating);
                    holder.status.setVisibility(View.GONE);
                } else if (item.starRating <= DwApp.RATING_MEDIUM) {
                    holder.ratingBarMedium.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setRating(item.starRating);
                    holder.status.setVisibility(View.GONE);
                } else {
                    holder.ratingBar.setRating(item.starRating);
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                holder.status.setVisibility(View.VISIBLE);
                holder.tripCard.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_gray_7));
            }
        }
        // The low-battery icon is updated on every path.
        if (item.stopReason == DriveStartStopMethod.LOW_BATTERY) {
            holder.lowBattery.setVisibility(View.VISIBLE);
        } else {
            holder.lowBattery.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the label text and icon from the label in use, and sets the row background from either
     * that label or the classifier's label, depending on mTripListColorBackgroundByEffectiveLabel.
     */
    private void showTransportationLabel(DriveHolder holder, UserTransportationMode labelOverride, ProcessedTripSummary item) {
        // For example, a trip classified as DRIVER but relabelled PASSENGER keeps the white
        // background when the flag is false, and turns grey when it is true.
        UserTransportationMode labelColorOverride = mTripListColorBackgroundByEffectiveLabel
                ? labelOverride
                : item.classificationLabel;
        if (!item.tagOnly) {
            if (holder.labelText != null) {
                holder.labelText.setText(getString(labelOverride));
            }
            // The icon uses the greyed-out version once canLabelTrip says the trip can no longer
            // be relabelled.
            holder.labelImage.setImageResource(getImageResId(labelOverride, canLabelTrip(item)));
        } else {
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setImageResource(R.drawable.tag_only_color);
        }
        // Only driver labels on phone trips get the white background; every other label, and every
        // tag-only trip, gets the grey one.
        if ((labelColorOverride == UserTransportationMode.DRIVER || labelColorOverride == UserTransportationMode.DRIVER_NO_DISTRACTION) && !item.tagOnly) {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
        }
    }

    /**
     * Decides whether a trip can still be relabelled. If the prevention flag is off, relabelling
     * is always allowed; otherwise only while the whole hours since the trip ended are below
     * hoursPostTripToLabel.
     */
    public boolean canLabelTrip(ProcessedTripSummary drive) {
        if (mActivity == null) {
            return false;
        }
        boolean enableTripLabelingPrevention = mActivity.getResources().getBoolean(R.bool.enableTripLabelingPrevention);
        if (!enableTripLabelingPrevention) {
            return true;
        }

        // toHours truncates. With a limit of 24, a trip that ended 23 h 59 min ago gives 23 < 24
        // and can be labelled, while one that ended 24 h 1 min ago gives 24 and cannot.
        int hoursPostTripToLabel = mActivity.getResources().getInteger(R.integer.hoursPostTripToLabel);

        // Reads drive.end.ts without a check, so callers pass trips that have an end timestamp.
        Date end = drive.end.ts;
        long diff = new Date().getTime() - end.getTime();
        return (TimeUnit.MILLISECONDS.toHours(diff) < hoursPostTripToLabel);
    }

    /**
     * Takes kilometres. A negative value shows the no-GPS text, and values under one unit show a
     * fixed "< 1" string. Otherwise the value goes through mFloatDistanceFormat, after conversion
     * to miles when mShowMiles is set.
     */
    public String formatDistance(double d) {
        if (d < 0) {
            return mActivity.getString(R.string.noGPSfound);
        }
        if (mShowMiles) {
            double miles = Utils.getAsMiles(d);
            if (miles < 1) {
                return "< 1 mi";
            }
            return String.format(mFloatDistanceFormat, miles);
        } else {
            if (d < 1) {
                return "< 1 km";
            }
            return String.format(mFloatDistanceFormat, d);
        }
    }

    /**
     * Integer division truncates. 59,999 ms is 59 s, shown as under a minute. 3,599,000 ms is 59
     * minutes. 5,430,000 ms is 5,430 s, giving 1 hour (5430 / 3600) and 30 minutes (1830 / 60).
     */
    public String formatDuration(long milliseconds) {
        long durationSeconds = milliseconds / 1000;
        if (durationSeconds < 60) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (durationSeconds < 60 * 60) {
            long minutes = durationSeconds / 60;
            return String.format(mActivity.getString(R.string.tripListDurationMinutes), minutes);
        } else {
            long hours = durationSeconds / 3600;
            long minutes = durationSeconds % 3600 / 60;
            return String.format(mActivity.getString(R.string.tripListDurationHours), hours, minutes);
        }
    }

    /**
     * List rows always use the full layout with no label override and no alternate dash.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return fillView(getItem(position), convertView, parent, false, false);
    }

    /**
     * Compares the date's year and day-of-year, in the device zone, with the boundaries from
     * refresh and prints today, yesterday or the formatted date, coloured with the body text
     * colour.
     */
    public CharSequence formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        String strDate;
        if (calendar.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            strDate = mActivity.getString(R.string.today);
        } else if (calendar.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            strDate = mActivity.getString(R.string.yesterday);
        } else {
            strDate = mDateFormatter.format(date);
        }

        Spannable sbr = new SpannableString(strDate);
        sbr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, strDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sbr;
    }

    /**
     * Builds the row title. The calendar is switched to the trip's time zone, so the
     * today/yesterday test uses the trip's local day, and the text joins the date with the time
     * through the at or at_dash string.
     */
    public Spanned formatDateTime(Date ts, boolean showDate, TimeZone timezone, boolean isAlternateDashEnabled) {
        String strDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ts);
        calendar.setTimeZone(timezone);
        DateFormat dateFormatter = mDateFormatter;
        boolean shouldHideTime = getContext().getResources().getBoolean(R.bool.shouldHideTimeInTripTitle);
        // With the date not wanted and time hiding turned on, a fixed US long-date pattern is used
        // and the method returns the date alone without any time.
        if (!showDate && shouldHideTime) {
            dateFormatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        }
        if (calendar.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            strDate = this.mActivity.getString(R.string.today);
        } else if (calendar.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            strDate = this.mActivity.getString(R.string.yesterday);
        } else {
            strDate = dateFormatter.format(ts);
        }

        if (!showDate && shouldHideTime) {
            return new SpannableString(strDate);
        }
        // This changes the shared time formatter's zone, so the zone stays set for later
        // formatTime calls.
        mTimeFormatter.setTimeZone(timezone);
        AppCompatActivity activityForEvent = this.mActivity;
        boolean isConfigEnabled = activityForEvent != null && activityForEvent.getResources().getBoolean(R.bool.uses_alternate_dash_trip_text);
        // The dash variant needs both the caller's flag and the resource flag; if either is false,
        // the plain "at" string is used.
        int autoDashResId = (isAlternateDashEnabled && isConfigEnabled) ? R.string.at_dash : R.string.at;
        Spannable sbr = new SpannableString(HtmlCompat.fromHtml(
                this.mActivity.getString(autoDashResId, strDate, mTimeFormatter.format(ts)), 0));
        if (showDate) {
            if (this.mActivity.getResources().getBoolean(R.bool.highlightTripDateTime)) {
                // The first span covers the date text. The second starts four characters after the
                // date's end, so it assumes the formatted string begins with the date followed by
                // a four-character joiner.
                sbr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mActivity.getApplicationContext(), R.color.body_text)), 0, strDate.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sbr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mActivity.getApplicationContext(), R.color.body_text)), strDate.length() + 4, sbr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Without the date, only characters from the date length plus 1 up to plus 3 are
            // coloured, and only if the text is long enough. For example, with "Today" (5
            // characters) that is indexes 6 to 7.
            SpannableString spannableString = new SpannableString(sbr);
            int from = strDate.length() + 1;
            int to = strDate.length() + 3;
            if (spannableString.toString().length() >= to) {
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mActivity.getApplicationContext(), R.color.body_text)), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sbr = spannableString;
        }
        return sbr;
    }

    /**
     * Tag-only trips are shown in GMT through the formatter from refresh; other trips use
     * mTimeFormatter in whatever zone formatDateTime last set.
     */
    public CharSequence formatTime(Date date, boolean tagOnly) {
        String time = mTimeFormatter.format(date);
        if (tagOnly) {
            time = mTagOnlyTimeFormatter.format(date);
        }
        Spannable sbr = new SpannableString(time);
        sbr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sbr;
    }

    /**
     * Stores the current time under the label-dialog key; apply writes the preference
     * asynchronously.
     */
    public void setShowedLabelDialogTime() {
        long time = new Date().getTime();
        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putLong(PREF_SHOWED_LABEL_DIALOG_TIME, time);
        editor.apply();
    }

    /**
     * Returns null when no time was stored, since the getter's default of 0 is treated as never
     * shown.
     */
    public Date getShowedLabelDialogTime() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences();
        long showedLabelDialogTime = sharedPreferences.getLong(PREF_SHOWED_LABEL_DIALOG_TIME, 0);
        return showedLabelDialogTime == 0 ? null : new Date(showedLabelDialogTime);
    }

    /**
     * Same as setShowedLabelDialogTime, but under the recording-dialog key.
     */
    public void setShowedRecordingDialogTime() {
        long time = new Date().getTime();
        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putLong(PREF_SHOWED_RECORDING_DIALOG_TIME, time);
        editor.apply();
    }

    /**
     * Returns null when no recording-dialog time was stored.
     */
    public Date getShowedRecordingDialogTime() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences();
        long showedRecordingDialogTime = sharedPreferences.getLong(PREF_SHOWED_RECORDING_DIALOG_TIME, 0);
        return showedRecordingDialogTime == 0 ? null : new Date(showedRecordingDialogTime);
    }

    /**
     * Turning bulk edit on always starts with an empty selection; turning it off drops the
     * selection and closes any open bulk picker. Invalidating the data set makes every row rebind
     * so checkboxes appear or disappear.
     */
    public void setBulkEdit(boolean bulkEdit) {
        mBulkActive = bulkEdit;
        if (bulkEdit) {
            mBulkEditTripIds = new HashSet<>();
        } else {
            mBulkEditTripIds = null;
            if (bulkEditDialog != null && bulkEditDialog.isShowing()) {
                bulkEditDialog.dismiss();
            }
        }
        notifyDataSetInvalidated();
    }

    /**
     * Fills the vehicle line. The name is chosen in this order: nickname, then make (plus model
     * when present), then registration with '|' removed, then the unknown-vehicle text. Trips with
     * no vehicle fall back to the tag MAC address, or hide the line.
     */
    public void setVehiclesName(ProcessedTripSummary item, boolean compact, TextView view) {
        if (item.vehicle != null) {
            String nickname;
            if (item.vehicle.nickname != null && !item.vehicle.nickname.isEmpty()) {
                nickname = item.vehicle.nickname;
            } else if (item.vehicle.make != null && !item.vehicle.make.isEmpty()) {
                nickname = item.vehicle.make;
                if (item.vehicle.model != null && !item.vehicle.model.isEmpty()) {
                    nickname = TextHelper.buildPair(nickname, " ").append(item.vehicle.model).toString();
                }
            } else if (item.vehicle.registration != null) {
                nickname = item.vehicle.registration.replace("|", "");
            } else {
                nickname = mActivity.getString(R.string.vehicle_nickname_unknown);
            }

            // With business/private labels enabled and a label whose business flag is set, the
            // Business or Personal text is appended after " - ". For example, make "Ford", model
            // "Focus" and business true give "Ford Focus - " followed by the business string.
            if (mEnableBusinessPrivateLabels) {
                TripLabel tripLabel = mModel.getTripManager().getDriveLabel(item.driveId);
                if (tripLabel != null && tripLabel.business != null) {
                    int businessResId = tripLabel.business ? R.string.business : R.string.personal;
                    nickname = TextHelper.buildPair(nickname, " - ").append(mActivity.getString(businessResId)).toString();
                }
            }

            // Compact rows put the name inside the mapTripVehicleName format; full rows show it as
            // is.
            if (compact) {
                view.setText(String.format(mActivity.getResources().getString(R.string.mapTripVehicleName), nickname));
            } else {
                view.setText(nickname);
            }

            view.setVisibility(View.VISIBLE);
        } else if (item.tagMacAddress != null) {
            view.setText(item.tagMacAddress);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the picker for a single row. A pick posts the mode on the bus, dismisses the dialog,
     * rebinds the captured row with the new mode as override, and then stores the label.
     */
    public void showTransportationDialogSingle(final EditRow row, final boolean compact) {
        final GridAlertDialog dialogHolder = getTransportationDialog();
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a network the pick is rejected and the picker stays open.
                if (!mModel.isNetworkAvailable()) {
                    showDialog(R.string.network_unavailable, R.string.labelling_network_required);
                    return;
                }
                UserTransportationMode mode;
                if (parent.getAdapter() == mTransportationModeAdapter) {
                    mode = mTransportationModeAdapter.getMode(position);
                } else {
                    mode = mTransportationModeAdapterDriving.getMode(position);
                }
                BusProvider.bus.post(mode);
                dialogHolder.dialog.dismiss();
                // Rebinding before the write shows the new label, icon and score at once without
                // waiting for the trip manager.
                fillView(row.drive, row.view, row.parent, mode, compact, false);
                mModel.getTripManager().setUserTransportationMode(row.drive.driveId, mode);
            }
        };

        if (isTripLabelNewDesignEnabled) {
            dialogHolder.gridViewNotDriving.setOnItemClickListener(onItemClickListener);
        }
        dialogHolder.gridView.setOnItemClickListener(onItemClickListener);
        dialogHolder.dialog.show();
    }

    /**
     * Builds a new picker each time. It rereads the two label-design config flags, chooses name,
     * icon and mode arrays plus a layout for tag or phone detection, and fills one grid (old
     * design) or two grids (new design, split into driving and not-driving).
     */
    public GridAlertDialog getTransportationDialog() {

        isDriverPhoneUseByPassengerEnabled = ConfigUtils.isConfigEnabled(
                mActivity, mActivity.getString(R.string.mobile_config_show_driver_phone_use_by_passenger),
                R.bool.showDriverPhoneUseByPassenger);

        isTripLabelNewDesignEnabled = ConfigUtils.isConfigEnabled(mActivity,
                mActivity.getString(R.string.mobile_config_enable_new_design_trip_label), R.bool.enableNewDesignTripLabel);

        // Turning on driver-phone-use-by-passenger also turns on the new two-grid design.
        isTripLabelNewDesignEnabled = isTripLabelNewDesignEnabled || isDriverPhoneUseByPassengerEnabled;

        String[] listUserTransportationModes;
        TypedArray simpleIcons;
        UserTransportationMode[] userTransportationModes;
        TypedArray simpleIconsDriving = null;
        int gridViewId;
        boolean isStandardLayout;

        // Tag detection uses the short tag-only arrays and layouts. The name and icon resources
        // must line up by index with the mode array from tripLabelModeArrayTagUser, because the
        // adapters take the lists in parallel.
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            if (isTripLabelNewDesignEnabled) {
                listUserTransportationModes = mActivity.getResources().
                        getStringArray(R.array.user_transportation_modes_driver_phone_use_by_passenger_tag_only);

                simpleIcons = mActivity.getResources()
                        .obtainTypedArray(R.array.user_transportation_modes_driver_phone_use_by_passenger_not_driving_color_icons);

                simpleIconsDriving = mActivity.getResources()
                        .obtainTypedArray(R.array.user_transportation_modes_driver_phone_use_by_passenger_driving_color_icons);

                gridViewId = R.layout.transportation_mode_new_layout_tag;

            } else {

                listUserTransportationModes = mActivity.getResources().
                        getStringArray(R.array.user_transportation_modes_tag_only);
                simpleIcons = mActivity.getResources().
                        obtainTypedArray(R.array.user_transportation_color_icons_tag_only);

                gridViewId = R.layout.transportation_mode_layout_tag;
            }
            userTransportationModes = tripLabelModeArrayTagUser(isDriverPhoneUseByPassengerEnabled);
            isStandardLayout = false;


        } else {

            // Phone detection in the new design always uses the passenger-phone-use name array,
            // and only the driving icons change with the flag; the mode array comes from
            // tripLabelModeArray with the same flags.
            if (isTripLabelNewDesignEnabled) {
                listUserTransportationModes = mActivity.getResources().
                        getStringArray(R.array.user_transportation_modes_driver_phone_use_by_passenger);

                simpleIcons = mActivity.getResources()
                        .obtainTypedArray(R.array.user_transportation_modes_driver_phone_use_by_passenger_not_driving_color_icons);

                gridViewId = R.layout.transportation_mode_new_layout;

                if (!isDriverPhoneUseByPassengerEnabled) {
                    simpleIconsDriving = mActivity.getResources()
                            .obtainTypedArray(R.array.user_transportation_modes_without_driver_phone_use_by_passenger_driving_mode_color_icons);


                } else {
                    simpleIconsDriving = mActivity.getResources()
                            .obtainTypedArray(R.array.user_transportation_modes_driver_phone_use_by_passenger_driving_color_icons);
                }
                isStandardLayout = false;

            } else {
                listUserTransportationModes = mActivity.getResources().
                        getStringArray(R.array.user_transportation_modes);
                simpleIcons = mActivity.getResources().
                        obtainTypedArray(R.array.user_transportation_color_icons);

                gridViewId = R.layout.transportation_mode_layout;
                isStandardLayout = true;
            }
            userTransportationModes = tripLabelModeArray(isTripLabelNewDesignEnabled, isDriverPhoneUseByPassengerEnabled);
        }


        List<String> transportationModesList = Arrays.asList(listUserTransportationModes);
        List<UserTransportationMode> userTransportationModesList = Arrays.asList(userTransportationModes);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(gridViewId, null);

        // With more than one trip selected, the prompt switches to the plural text. mBulkActive
        // implies a non-null set, since setBulkEdit sets both together.
        if (mBulkActive) {
            if (mBulkEditTripIds.size() > 1) {
                TextView travelMode = contentView.findViewById(R.id.travelModeText);
                travelMode.setText(mActivity.getString(R.string.selectTransportationModeBodyMultiple));
            }
        }

        // Create the adapters that fill the mode grids
        GridView gridView = (GridView) contentView.findViewById(R.id.trans_mode_grid);
        Button cancelButton = null;
        ImageView cancelTripButton = null;
        TextView tripLabelDefinitionText = null;

        AlertDialog.Builder alertDialog = null;
        GridView gridViewNotDriving = null;
        if (isTripLabelNewDesignEnabled) {
            cancelTripButton = contentView.findViewById(R.id.cancel_trips_label);
            TextView drivingText = contentView.findViewById(R.id.trip_label_driving_text);
            drivingText.setTypeface(drivingText.getTypeface(), Typeface.BOLD);
            TextView notDrivingText = contentView.findViewById(R.id.trip_label_not_driving_text);
            notDrivingText.setTypeface(notDrivingText.getTypeface(), Typeface.BOLD);
            gridViewNotDriving = contentView.findViewById(R.id.trans_mode_grid_not_driving);
            tripLabelDefinitionText = contentView.findViewById(R.id.trip_label_definition);

            // The position of PASSENGER in the mode list splits the two grids. For example, phone
            // detection with the new design and no phone-use flag gives DRIVER, MOTORCYCLE, OTHER,
            // PASSENGER…, so endIndex is 3 and the driving grid gets the first three entries.
            int endIndex = userTransportationModesList.indexOf(UserTransportationMode.PASSENGER);

            // Without the phone-use flag, the driver-no-distraction name is removed and an empty
            // name is inserted at index 2, matching the filler OTHER that tripLabelModeArray
            // places at index 2 in that case.
            if (!isDriverPhoneUseByPassengerEnabled) {
                transportationModesList = new ArrayList<>(transportationModesList);
                transportationModesList.remove(mActivity.getString(R.string.label_driver_no_distraction));
                transportationModesList.add(2, "");
            }

            // Names and modes are split at the same index, so each grid's position maps to the
            // same mode in both lists.
            mTransportationModeAdapterDriving = new TransportationModeAdapterForDriving(
                    mActivity, transportationModesList.subList(0, endIndex),
                    simpleIconsDriving, userTransportationModesList.subList(0, endIndex), false);
            gridView.setAdapter(mTransportationModeAdapterDriving);

            mTransportationModeAdapter = new TransportationModeAdapter(
                    mActivity, transportationModesList.subList(endIndex, transportationModesList.size()),
                    simpleIcons, userTransportationModesList.subList(endIndex, userTransportationModesList.size()), false);
            gridViewNotDriving.setAdapter(mTransportationModeAdapter);
            // The new design uses a full-screen light theme without an action bar; the old design
            // uses the default alert theme.
            alertDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_NoActionBar);
        } else {

            mTransportationModeAdapter = new TransportationModeAdapter(
                    mActivity, transportationModesList, simpleIcons, userTransportationModesList, isStandardLayout);
            gridView.setAdapter(mTransportationModeAdapter);

            cancelButton = (Button) contentView.findViewById(R.id.cancel_trip_label);
            alertDialog = new AlertDialog.Builder(mActivity);
        }

        // The dialog is created before the buttons are wired so their listeners can dismiss it;
        // the content view is attached afterwards.
        final AlertDialog dialog = alertDialog.create();
        if (isTripLabelNewDesignEnabled) {//cancel
            final AlertDialog finalDialog = dialog;
            cancelTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsManager.logTap(SCREEN, "Choose-One-Cancel", 0);
                    finalDialog.dismiss();
                }
            });
            tripLabelDefinitionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the definitions-popup event and opens the popup above the picker, which
                    // stays open behind it.
                    analyticsLogger.logEvent(AppAnalyticsScreenDw.TRIP_LABEL_DEFINITION_POPUP);
                    showTripLabelDefinitionsPopup();
                }
            });
        } else {
            final AlertDialog finalDialog = dialog;
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsManager.logTap(SCREEN, "Choose-One-Cancel", 0);
                    finalDialog.dismiss();
                }
            });
        }
        dialog.setView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        // gridViewNotDriving is null in the old design, which is why callers attach a listener to
        // it only when the new design flag is set.
        return new GridAlertDialog(dialog, gridView, gridViewNotDriving);
    }

    /**
     * Shows the label definitions in a plain Dialog with a transparent window background, so only
     * the layout's own drawing is visible; tapping outside or the close icon dismisses it.
     */
    private void showTripLabelDefinitionsPopup() {

        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.trip_label_definitions_popup);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView heading = dialog.findViewById(R.id.trip_label_definition_title);
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        TextView drivingTitle = dialog.findViewById(R.id.trip_label_driving_title);
        drivingTitle.setTypeface(drivingTitle.getTypeface(), Typeface.BOLD);
        TextView notdeivingTitle = dialog.findViewById(R.id.trip_label_not_driving_title);
        notdeivingTitle.setTypeface(notdeivingTitle.getTypeface(), Typeface.BOLD);
        ImageView cancelButton = dialog.findViewById(R.id.trip_label_definition_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the mode list used in parallel with the name and icon arrays, so each index must
     * match the resource order. The new design has 17 entries with OTHER in filler slots, and the
     * old design has 11. The phone-use flag only decides whether index 1 is DRIVER_NO_DISTRACTION
     * or whether MOTORCYCLE moves up with OTHER at index 2.
     */
    private UserTransportationMode[] tripLabelModeArray(boolean isNewLayoutEnabled, boolean isDriverPhoneUseByPassengerEnabled) {
        UserTransportationMode userTransportationModes[];
        if (isNewLayoutEnabled) {
            if (isDriverPhoneUseByPassengerEnabled) {
                userTransportationModes = new UserTransportationMode[17];
                userTransportationModes[0] = UserTransportationMode.DRIVER;
                userTransportationModes[1] = UserTransportationMode.DRIVER_NO_DISTRACTION;
                userTransportationModes[2] = UserTransportationMode.MOTORCYCLE;
                userTransportationModes[3] = UserTransportationMode.PASSENGER;
                userTransportationModes[4] = UserTransportationMode.OTHER;
                userTransportationModes[5] = UserTransportationMode.BUS;
                userTransportationModes[6] = UserTransportationMode.OTHER;
                userTransportationModes[7] = UserTransportationMode.TRAIN;
                userTransportationModes[8] = UserTransportationMode.BOAT;
                userTransportationModes[9] = UserTransportationMode.OTHER;
                userTransportationModes[10] = UserTransportationMode.PLANE;
                userTransportationModes[11] = UserTransportationMode.OTHER;
                userTransportationModes[12] = UserTransportationMode.FOOT;
                userTransportationModes[13] = UserTransportationMode.OTHER;
                userTransportationModes[14] = UserTransportationMode.BIKE;
                userTransportationModes[15] = UserTransportationMode.OTHER;
                userTransportationModes[16] = UserTransportationMode.OTHER;
            } else {
                userTransportationModes = new UserTransportationMode[17];
                userTransportationModes[0] = UserTransportationMode.DRIVER;
                userTransportationModes[1] = UserTransportationMode.MOTORCYCLE;
                userTransportationModes[2] = UserTransportationMode.OTHER;
                userTransportationModes[3] = UserTransportationMode.PASSENGER;
                userTransportationModes[4] = UserTransportationMode.OTHER;
                userTransportationModes[5] = UserTransportationMode.BUS;
                userTransportationModes[6] = UserTransportationMode.OTHER;
                userTransportationModes[7] = UserTransportationMode.TRAIN;
                userTransportationModes[8] = UserTransportationMode.BOAT;
                userTransportationModes[9] = UserTransportationMode.OTHER;
                userTransportationModes[10] = UserTransportationMode.PLANE;
                userTransportationModes[11] = UserTransportationMode.OTHER;
                userTransportationModes[12] = UserTransportationMode.FOOT;
                userTransportationModes[13] = UserTransportationMode.OTHER;
                userTransportationModes[14] = UserTransportationMode.BIKE;
                userTransportationModes[15] = UserTransportationMode.OTHER;
                userTransportationModes[16] = UserTransportationMode.OTHER;
            }

        } else {
            userTransportationModes = new UserTransportationMode[11];
            userTransportationModes[0] = UserTransportationMode.DRIVER;
            userTransportationModes[1] = UserTransportationMode.PASSENGER;
            userTransportationModes[2] = UserTransportationMode.BIKE;
            userTransportationModes[3] = UserTransportationMode.BOAT;
            userTransportationModes[4] = UserTransportationMode.BUS;
            userTransportationModes[5] = UserTransportationMode.FOOT;
            userTransportationModes[6] = UserTransportationMode.MOTORCYCLE;
            userTransportationModes[7] = UserTransportationMode.PLANE;
            userTransportationModes[8] = UserTransportationMode.TRAIN;
            userTransportationModes[9] = UserTransportationMode.OTHER;
            userTransportationModes[10] = UserTransportationMode.OTHER;
        }

        return userTransportationModes;
    }

    /**
     * Tag detection offers only driver and passenger, with driver-no-distraction inserted between
     * them when the phone-use flag is on; PASSENGER's index (1 or 2) is where the two grids split.
     */
    private UserTransportationMode[] tripLabelModeArrayTagUser(boolean isDriverPhoneUseByPassengerEnabled) {

        UserTransportationMode userTransportationModes[];
        if (isDriverPhoneUseByPassengerEnabled) {
            userTransportationModes = new UserTransportationMode[3];
            userTransportationModes[0] = UserTransportationMode.DRIVER;
            userTransportationModes[1] = UserTransportationMode.DRIVER_NO_DISTRACTION;
            userTransportationModes[2] = UserTransportationMode.PASSENGER;
        } else {
            userTransportationModes = new UserTransportationMode[2];
            userTransportationModes[0] = UserTransportationMode.DRIVER;
            userTransportationModes[1] = UserTransportationMode.PASSENGER;
        }
        return userTransportationModes;
    }

    /**
     * Maps a mode to its display-name resource for the row's label text.
     */
    public String getString(UserTransportationMode label) {
        int resId = 0;
        switch (label) {
            case DRIVER_NO_DISTRACTION:
                resId = R.string.label_driver_no_distraction;
                break;
            case DRIVER:
                resId = R.string.label_driver;
                break;
            case FOOT:
                resId = R.string.label_foot;
                break;
            case BIKE:
                resId = R.string.label_bike;
                break;
            case PASSENGER:
                resId = R.string.label_passenger;
                break;
            case MOTORCYCLE:
                resId = R.string.label_motorcycle;
                break;
            case BUS:
                resId = R.string.label_bus;
                break;
            case TRAIN:
                resId = R.string.label_train;
                break;
            case PLANE:
                resId = R.string.label_plane;
                break;
            case BOAT:
                resId = R.string.label_boat;
                break;
            case NOTCAR:
                resId = R.string.label_not_a_car;
                break;
            case OTHER:
                resId = R.string.label_vehicle_other;
                break;
        }
        return mActivity.getString(resId);
    }

    /**
     * Picks the coloured icon when the trip can still be labelled and the disabled version when it
     * cannot; any mode not listed falls back to the driver icons.
     */
    public int getImageResId(UserTransportationMode label, boolean enabled) {
        switch (label) {
            case DRIVER_NO_DISTRACTION:
                return enabled ? R.drawable.driver_no_distraction_color : R.drawable.ic_driver_no_distraction_disabled;
            case DRIVER:
                return enabled ? R.drawable.driver_color : R.drawable.ic_driver_disabled;
            case FOOT:
                return enabled ? R.drawable.walking_color : R.drawable.ic_walking_disabled;
            case BIKE:
                return enabled ? R.drawable.bike_color : R.drawable.ic_bike_disabled;
            case PASSENGER:
                return enabled ? R.drawable.passenger_color : R.drawable.ic_passenger_disabled;
            case MOTORCYCLE:
                return enabled ? R.drawable.motorcycle_color : R.drawable.ic_motorcycle_disabled;
            case BUS:
                return enabled ? R.drawable.bus_color : R.drawable.ic_bus_disabled;
            case TRAIN:
                return enabled ? R.drawable.train_color : R.drawable.ic_train_disabled;
            case PLANE:
                return enabled ? R.drawable.plane_color : R.drawable.ic_airplane_disabled;
            case BOAT:
                return enabled ? R.drawable.boat_color : R.drawable.ic_boat_disabled;
            case NOTCAR:
                return enabled ? R.drawable.no_driving_icon : R.drawable.ic_no_driving_disabled;
            case OTHER:
                return enabled ? R.drawable.other : R.drawable.ic_other_disabled;
        }
        return enabled ? R.drawable.driver_color : R.drawable.ic_driver_disabled;
    }

    /**
     * Views of one row, found once and cached in the row's tag. A field is null when the inflated
     * layout has no view with that id.
     */
    static class DriveHolder {
        public ImageView labelImage;
        public TextView status;
        public TextView startTime;
        public TextView distanceForDuration;
        public TextView location;
        public TextView labelText;
        public ImageView map;
        public ImageView notScoredView;
        public RatingBar ratingBar;
        public RatingBar ratingBarLow;
        public RatingBar ratingBarMedium;
        public CheckBox checkBox;
        public LinearLayout checkBoxContainer;
        public ImageView mapNavigationLeft;
        public ImageView mapNavigationRight;
        public ViewGroup tripStatusView;
        public ViewGroup container;
        public ViewGroup mapContainer;
        public TextView vehicleName;
        public ViewGroup startStopSummary;
        public CardView tripCard;
        public RelativeLayout bottomContainer;
        public CardView labelLayout;
        public ImageView lowBattery;
        public FrameLayout ratingBarContainer;
    }

    /**
     * Captures the trip, its row view and the parent so the single-trip picker can rebind that
     * same row after a pick.
     */
    public static class EditRow {
        public final ProcessedTripSummary drive;
        public final View view;
        public final ViewGroup parent;

        public EditRow(ProcessedTripSummary dr, View v, ViewGroup p) {
            drive = dr;
            view = v;
            parent = p;
        }
    }

    /**
     * Groups the picker dialog with its grids so the show methods can attach click listeners
     * before showing it; gridViewNotDriving is null outside the new design.
     */
    class GridAlertDialog {
        public final GridView gridView;
        public final GridView gridViewNotDriving;
        public final AlertDialog dialog;

        public GridAlertDialog(AlertDialog dialog, GridView gridView, GridView gridViewNotDriving) {
            this.dialog = dialog;
            this.gridView = gridView;
            this.gridViewNotDriving = gridViewNotDriving;
        }
    }
}
