/*
 * Runs the tag-linking screen for one vehicle. It subscribes to the application-wide
 * LinkTagScanHandler and starts scanning on resume, either at once or after a button tap,
 * depending on config. It then reacts to the handler's confirm, failure and completion callbacks.
 * A detected tag raises a confirm dialog: accepting confirms the link, rejecting restarts
 * scanning. Each failure error leads to a retry/cancel dialog, a failure dialog that returns to
 * the vehicles screen, or a silent restart, while completion moves to LinkTagSuccessFragment. The
 * isSafeToCallFinishLinkingTag flag is shared by these callbacks and onPause, and the views they
 * toggle are looked up in onActivityCreated, so the callbacks rely on that having run.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.LinkTagScanHandler;
import com.talvario.drivewell.managers.LinkTagScanSubscriber;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.VehicleTagLinkingError;

public class LinkTagScanFragment extends DwFragment implements
        LinkTagScanSubscriber {
    public static final String TAG = "LinkTagScanFragment";
    /**
     * Static, so it is shared by every instance; it becomes true only when scanning begins and
     * false only in onDestroy, not on pause.
     */
    public static boolean isFragmentLive = false;

	public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.TAG_LINK;

    public LinkTagScanHandler mLinkTagScanHandler;
	/**
	 * Starts true and is cleared only after the user confirms a tag. Rejection, failure and
	 * completion set it back to true, and its current value is handed to finishLinkingTag on every
	 * pause and restart.
	 */
	public boolean isSafeToCallFinishLinkingTag = true;
    /**
     * Filled from the error's toString in the failure callback and attached to the failure-screen
     * analytics both when a dialog opens and when it is dismissed.
     */
    public String errorReason;
    public BluetoothWarningTextView mBtWarningTextView;

	public static final String ARG_VEHICLE_ID = "vehicle_id";
    public static final String MM_KEY = "TAG_ACTIVATION_GIF_LINK";
    public ProgressBar mProgressBar;
    public TextView mPleaseWaitText;
    /**
     * When this resource flag is false, toggleProgressBarVisibility never changes the wait text,
     * so it keeps its layout visibility.
     */
    public boolean mShouldShowWaitText = false;
    public StandardButtonHelper mLinkTagScanButton;

    /**
     * Reads the id stored by newInstance; Bundle.getLong returns 0 if the key is absent.
     */
    private long getVehicleId() {
        return getArguments().getLong(ARG_VEHICLE_ID);
    }
	
	/**
	 * The vehicle id is kept in the arguments bundle rather than a field, so it is still available
	 * when the system recreates the fragment.
	 */
	public static LinkTagScanFragment newInstance(long vehicleId) {
		LinkTagScanFragment fragment = new LinkTagScanFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_VEHICLE_ID, vehicleId);
		fragment.setArguments(args);

        CLog.v(TAG, "LinkTagScanFragment newInstance");

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_link_tag_scan;
        mTitleResId  = R.string.menu_link_tag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The progress bar and wait text are looked up through the activity, while the warning
        // view and the button below come from the fragment's own view.
        mProgressBar   = mActivity.findViewById(R.id.link_tag_progress_bar);
        mPleaseWaitText = mActivity.findViewById(R.id.please_wait_tag_connect);
        mPleaseWaitText.setTypeface(null, Typeface.BOLD);
        mBtWarningTextView = mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
        mShouldShowWaitText = mActivity.getResources().getBoolean(R.bool.shouldShowWaitTextOnTagLinkingScreen);
        // The handler belongs to the application, so subscribing here routes its notifyOn
        // callbacks to this fragment.
        mLinkTagScanHandler = ((DwApplication)getActivity().getApplicationContext()).getLinkTagScanHandler();
        mLinkTagScanHandler.subscribeToTagLinkingStatus(this);
        mLinkTagScanButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);

        setupLinkTagVideo();
    }

    /**
     * Returns early, leaving the WebView at its layout visibility, when there is no context or
     * showLinkTagVideo is off. Otherwise it makes the view visible and loads either a local image
     * or the marketing URL stored under MM_KEY.
     */
    private void setupLinkTagVideo() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        boolean showLinkTagVideo = context.getResources().getBoolean(R.bool.showLinkTagVideo);
        //Controls the whole section. Allows for us to enable/disable the layout as needed.
        if (!showLinkTagVideo) {
            return;
        }

        WebView mTagGifImage = mActivity.findViewById(R.id.tag_button_press);
        mTagGifImage.setVisibility(View.VISIBLE);
        boolean showLinkTagLocalImage = context.getResources().getBoolean(R.bool.showLinkTagLocalImage);
        //This is aimed for use cases where we are not using MM.
        if (showLinkTagLocalImage) {
            String localResourceBastUrl = context.getResources().getString(R.string.activation_tag_image_location);
            String tagLocalImagePath = context.getResources().getString(R.string.activation_tag_image_path);
            // A minimal HTML wrapper centres the image, and the base URL passed below lets a
            // relative image path resolve against the local resource location.
            String localGIFHTML = "<html><center><img src=\"" + tagLocalImagePath + "\"></html>";
            // Alpha 0 makes the WebView background transparent, so the screen shows around the
            // image.
            mTagGifImage.setBackgroundColor(0x00000000);
            mTagGifImage.loadDataWithBaseURL(localResourceBastUrl, localGIFHTML, "text/html", "utf-8", "");
        } else {

            //Uses the button_press video.
            MarketingMaterial mm = mMarketing.resolve(MM_KEY);
            // With no material or no URL, the WebView stays visible but empty and only an error is
            // logged.
            if (mm != null && mm.url != null) {
                mTagGifImage.loadUrl(mm.url);
            } else {
                CLog.e(TAG, "Missing " + MM_KEY);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFragmentLive = false;
    }

    @Override
	public void onResume() {
		super.onResume();

		// With the button, scanning waits for a tap and the button shows loading until
		// callFinishLinkingTag clears it; without it, scanning restarts on every resume, matching
		// the finish call in every onPause.
		if (showLinkTagButton()) {
            mLinkTagScanButton.setVisibility(View.VISIBLE);
			// Since the Link Tag Button is shown, set the click listener to begin scanning
            mLinkTagScanButton.setOnClickListener(v -> {
                analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.LINK_TAG_BUTTON_PRESSED);

                beginTagScanning();

                mLinkTagScanButton.setLoading(true);
            });
		} else {
			// Start scanning for tag if no Link Tag Button
			beginTagScanning();
		}

		analyticsLogger.logAnalytics(SCREEN, true);
	}

	@Override
	public void onPause() {
		super.onPause();

        CLog.d(TAG, "Calling finishLinkingTag with " + isSafeToCallFinishLinkingTag + " flag");
        // The progress bar is hidden first, because a pause can arrive while a confirmed link is
        // still shown as in progress.
        toggleProgressBarVisibility(false);
		callFinishLinkingTag();
		analyticsLogger.logAnalytics(SCREEN, false);
	}

    /**
     * Marks the screen live, starts the handler for this fragment's vehicle and refreshes the
     * Bluetooth warning view.
     */
    private void beginTagScanning() {
        isFragmentLive = true;
        mLinkTagScanHandler.beginLinkingTag(getVehicleId());
        mBtWarningTextView.refresh();
    }

	private void callFinishLinkingTag() {
        mLinkTagScanHandler.finishLinkingTag(isSafeToCallFinishLinkingTag);
		// The loading state is cleared only while the button reports itself enabled.
		if (mLinkTagScanButton.isEnabled()) {
            mLinkTagScanButton.setLoading(false);
		}
	}

    /**
     * Ends the current session with the current flag, then starts a new one for the same vehicle;
     * unlike beginTagScanning, it leaves isFragmentLive and the warning view alone.
     */
    public void restartScanning() {
        callFinishLinkingTag();
        mLinkTagScanHandler.beginLinkingTag(getVehicleId());
    }

    /**
     * Hides the progress bar and asks the user about the detected tag. Both dialog buttons share
     * one listener that switches on the button id.
     */
    @Override
	public void notifyOnTagLinkingConfirm(String tagName, boolean isBlinkStrong, boolean isBlinkSupported) {
        CLog.d(TAG, "onTagLinkingConfirm");
        toggleProgressBarVisibility(false);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
                        mLinkTagScanHandler.confirmLinkingTag();
                        // While a confirmation is pending, the flag is false, so a pause now
                        // passes false to finishLinkingTag; the completion or failure callback
                        // sets it back.
                        isSafeToCallFinishLinkingTag = false;
                        //If you tap yes, we should show the progress bar as the fact that the operation is in progress cannot be inferred by the screen staying the same.
                        toggleProgressBarVisibility(true);
						break;

					case AlertDialog.BUTTON_NEGATIVE:
                        isSafeToCallFinishLinkingTag = true;
                        restartScanning();
						break;
				}
			}
		};

        Context context = getContext();
        // If the fragment has no context, no dialog appears and scanning stays wherever the
        // handler left it.
        if (context == null) {
            CLog.e(TAG, "Context is null. This should not have happened at this point. Please investigate further");
            return;
        }
        Builder builder = new Builder(context);
		builder.setTitle(R.string.tagLinkDetectTitle);
        // If either blink flag is set, the handler is asked to make the tag indicate itself and
        // the dialog asks whether it blinked; otherwise the user confirms by tag name. In both
        // cases tagName fills the string's format placeholder.
        if (isBlinkStrong || isBlinkSupported) {
            // blink requested
            mLinkTagScanHandler.indicateLinkingTag(isBlinkSupported, isBlinkStrong);
		    builder.setMessage(String.format(context.getString(R.string.tagLinkBlink), tagName));
		    builder.setPositiveButton(R.string.tagLinkBlinkConfirmButton, listener);
		    builder.setNegativeButton(R.string.tagLinkBlinkNegative, listener);
		} else {
		    builder.setMessage(String.format(context.getString(R.string.tagLinkConfirmRequest), tagName));
		    builder.setPositiveButton(R.string.tagLinkConfirm, listener);
		    builder.setNegativeButton(R.string.tagLinkNotMine, listener);
		}
		// Not cancelable, so the dialog can end only through one of the two buttons the listener
		// handles.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Resets the flag and hides progress, then picks a response by error. An already-linked tag or
	 * no tags found gives retry/cancel; read or write failures restart with no dialog; every other
	 * case shows a failure dialog. The dialog cases do nothing when context is null, but the
	 * read/write restart still runs.
	 */
	@Override
	public void notifyOnTagLinkingFailed(long vehicleId, String tagName, VehicleTagLinkingError error) {
        CLog.d(TAG, "onTagLinkingFailed");
		isSafeToCallFinishLinkingTag = true;
        toggleProgressBarVisibility(false);
        String errorString;
        Context context = getContext();
        errorReason = error.toString();
        switch (error) {
		case SERVER_ERROR_TAG_ALREADY_LINKED:
            if (context != null) {
                errorString = context.getString(R.string.tag_linking_error_tag_already_linked);
                showRetryCancelDialog(errorString);
		    }
			break;
        case SCANNING_ERROR_TAG_NOT_FOUND:
            if (context != null) {
                // This message inserts the error's name, whereas the unknown-server-error message
                // below inserts tagName.
                errorString = String.format(context.getString(R.string.tag_linking_error_tag_not_found), error.toString());
                showFailureDialog(errorString);
            }
            break;
		case SCANNING_ERROR_NO_TAGS_FOUND:
            if (context != null) {
                errorString = context.getString(R.string.tag_linking_error_no_tags_found);
                showRetryCancelDialog(errorString);
            }
			break;
        case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
            if (context != null) {
                errorString = context.getString(R.string.tag_linking_error_network_failure);
                showFailureDialog(errorString);
            }
            break;
        case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
            if (context != null) {
                errorString = context.getString(R.string.tag_linking_error_vehicle_already_linked);
                showFailureDialog(errorString);
            }
            break;
        case ERROR_READ_FROM_TAG_FAILED:
        case ERROR_WRITE_TO_TAG_FAILED:
		    restartScanning();
		    break;
        case SERVER_ERROR_UNKNOWN:
            if (context != null) {
                errorString = String.format(context.getString(R.string.tag_linking_error_unknown), tagName);
                showFailureDialog(errorString);
            }
            break;
        case ERROR_UNSUPPORTED_INDICATION_MODE:
            if (context != null) {
                errorString = context.getString(R.string.tag_linking_error_unsupported_indication);
                showFailureDialog(errorString);
            }
            break;
        // Any error value not listed above lands here, and its name is formatted into the generic
        // unsupported message.
        default:
            if (context != null) {
                errorString = String.format(context.getString(R.string.tag_linking_error_unsupported), error.toString());
                showFailureDialog(errorString);
            }
            break;
		}
	}

    private void showVehiclesFragment() {
        mActivity.showFragment("VehiclesFragment");
    }

    /**
     * Retry restarts scanning and Cancel goes to the vehicles screen. This dialog is built from
     * getActivity, while showFailureDialog uses getContext.
     */
    private void showRetryCancelDialog(String message) {
        Builder builder = new Builder(getActivity());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.tagLinkRetry, (dialog, which) -> restartScanning());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> showVehiclesFragment());
        builder.setCancelable(false);
        builder.setOnDismissListener(dialog -> analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LINK_TAG_FAILURE, false, errorReason, null));
        builder.show();
        analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LINK_TAG_FAILURE, true, errorReason, null);
    }

    /**
     * The single OK button dismisses and returns to the vehicles screen; the dismiss listener then
     * logs the failure screen as closed.
     */
    private void showFailureDialog(String message) {
        Builder builder = new Builder(getContext());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.OK, (dialog, which) -> {
            dialog.dismiss();
            showVehiclesFragment();  // return to Vehicles page
        });
        builder.setCancelable(false);
        builder.setOnDismissListener(dialog -> analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LINK_TAG_FAILURE, false, errorReason, null));
        builder.show();
        analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LINK_TAG_FAILURE, true, errorReason, null);
    }

    /**
     * Shows or hides the progress bar, and the wait text only when mShouldShowWaitText is set.
     */
    private void toggleProgressBarVisibility(boolean isVisible) {
        if(isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
            if(mShouldShowWaitText) {
                mPleaseWaitText.setVisibility(View.VISIBLE);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            if(mShouldShowWaitText) {
                mPleaseWaitText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the flag before switching to the success screen, so any later pause passes true to
     * finishLinkingTag.
     */
    @Override
	public void notifyOnTagLinkingComplete(long vehicleId, String tagName) {
        CLog.d(TAG, "onTagLinkingComplete");
		isSafeToCallFinishLinkingTag = true;
        toggleProgressBarVisibility(false);
        mActivity.showFragment(LinkTagSuccessFragment.TAG);
	}

    /**
     * The decision goes to ConfigUtils, which gets a config key read from resources and the
     * enableLinkTagScanButton boolean resource.
     */
    public boolean showLinkTagButton() {
        return ConfigUtils.isConfigEnabled(mActivity,
                mActivity.getResources().getString(R.string.mobile_config_enable_link_tag_button_in_tag_activation_page),
                R.bool.enableLinkTagScanButton);
    }
}
