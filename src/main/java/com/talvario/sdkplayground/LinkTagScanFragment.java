/*
 * Drives the screen that pairs a tag with a vehicle. It begins a linking session with the vehicle
 * tags manager on resume and ends it on pause, and it receives the outcome through the
 * VehicleTagLinkingListener callbacks it implements. The target vehicle comes from the fragment
 * arguments, either as a parcelable under "vehicle" (kept in mGivenVehicle) or as a long id, and
 * each call that begins linking prefers the parcelable when it is present. The confirm callback
 * shows a yes/no dialog whose answer either confirms the link or restarts scanning. The failure
 * callback ends the session and maps the error to a retry dialog, a one-button dialog, or a silent
 * restart.
 */
package com.talvario.sdkplayground;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;

public class LinkTagScanFragment extends DwFragment implements VehicleTagLinkingListener {

    public static String TAG = "LinkTagScanFragment";

    public static final String ARG_VEHICLE_ID = "vehicle_id";
    /**
     * Set in onActivityCreated from the "vehicle" argument. It stays null when the arguments carry
     * only an id, and then onResume and restartScanning link by id instead.
     */
    public Vehicle mGivenVehicle = null;

    /**
     * Stores only the id under ARG_VEHICLE, so a fragment built here leaves mGivenVehicle null and
     * links by id.
     */
    public static LinkTagScanFragment newInstance(long vehicleId) {
        LinkTagScanFragment fragment = new LinkTagScanFragment();
        CLog.v(TAG, "LinkTagScanFragment newInstance");

        Bundle args = new Bundle();
        args.putLong(ARG_VEHICLE_ID, vehicleId);
        fragment.setArguments(args);
        return fragment;
    }

    public LinkTagScanFragment() {
    }

    /**
     * Reads the parcelable under the literal key "vehicle", the same string as
     * VehicleDetailFragment.ARG_VEHICLE, and returns null when that key is absent.
     */
    private Vehicle getVehicle() {
        Bundle args = getArguments();
        Vehicle vehicle = args.getParcelable("vehicle");
        return vehicle;
    }

    /**
     * Bundle.getLong returns 0 when ARG_VEHICLE was never put.
     */
    private long getVehicleId() {
        Bundle args = getArguments();
        return args.getLong(ARG_VEHICLE_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads the activation animation URL from marketing material into the WebView. When the
        // entry or its url is null, only an error is logged and the view stays empty.
        WebView webview = (WebView) mActivity.findViewById(R.id.tag_button_press);
        // This must be set before onResume runs, because onResume reads it to choose between
        // linking by object and linking by id.
        mGivenVehicle = getVehicle();
        MarketingMaterial press = mMarketing.resolve("TAG_ACTIVATION_GIF_LINK");
        final String path = (press == null)?null:press.url;
        if (path != null) {
            webview.loadUrl(path);
        } else {
            CLog.e(TAG, "Missing TAG_ACTIVATION_GIF_LINK");
        }
    }

    /**
     * Supplies the layout and title resources through fields inherited from DwFragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_link_tag_scan;
        mTitleResId = R.string.menu_link_tag;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ending the session here pairs with the begin call in onResume, so each pause closes the
        // session that the matching resume opened.
        mModel.getVehicleTagsManager().finishLinkingTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGivenVehicle != null) {
            mModel.getVehicleTagsManager().beginLinkingTag(this, mGivenVehicle);
        } else {
            mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
        }
    }

    @Override
    public void onTagLinkingComplete(long vehicleId, String mac) {
        CLog.d(TAG, "onTagLinkingComplete");

        // Ends the session before moving to the success screen by name; the vehicleId and mac
        // parameters are not used.
        mModel.getVehicleTagsManager().finishLinkingTag();

        mActivity.showFragment("LinkTagSuccessFragment");
    }

    @Override
    public void onTagLinkingConfirm(String mac, boolean testIndicate, boolean blinkingSupported) {
        CLog.d(TAG, "onTagLinkingConfirm");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // No button clicked - scan again
                    restartScanning();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Yes button clicked - link is set to complete
                    mModel.getVehicleTagsManager().confirmLinkingTag();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkDetectTitle);
        if (testIndicate || blinkingSupported) {
            mModel.getVehicleTagsManager().indicateLinkingTag(blinkingSupported, testIndicate);
            builder.setMessage(String.format(getString(R.string.tagLinkBlink), mac))
                .setPositiveButton(R.string.tagLinkBlinkConfirmButton, dialogClickListener)
                .setNegativeButton(R.string.tagLinkBlinkNegative, dialogClickListener);
        } else {
            builder.setMessage(String.format(getString(R.string.tagLinkConfirmRequest), mac))
                .setPositiveButton(R.string.tagLinkConfirm, dialogClickListener)
                .setNegativeButton(R.string.tagLinkNotMine, dialogClickListener);
        }
        // Being not cancelable, the dialog cannot be dismissed by back-press or an outside touch
        // without choosing one of its two buttons.
        builder.setCancelable(false)
                .show();
    }
    @Override
    public void onTagLinkingFailed(long vehicleId, String mac, VehicleTagLinkingError error) {
        CLog.d(TAG, "onTagLinkingFailed");

        mModel.getVehicleTagsManager().finishLinkingTag();

        switch (error) {
            case ERROR_UNSUPPORTED_INDICATION_MODE:
                showFailureDialog(getString(R.string.tag_linking_error_unsupported_indication));
                break;
            case ERROR_READ_FROM_TAG_FAILED:
                restartScanning();
                break;
            case ERROR_WRITE_TO_TAG_FAILED:
                restartScanning();
                break;
            case SERVER_ERROR_TAG_ALREADY_LINKED:
                showRetryCancelDialog(getString(R.string.tag_linking_error_tag_already_linked));
                break;
            case SCANNING_ERROR_TAG_NOT_FOUND:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_tag_not_found), error.toString()));
                break;
            case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
                showFailureDialog(getString(R.string.tag_linking_error_network_failure));
                break;
            case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
                showFailureDialog(getString(R.string.tag_linking_error_vehicle_already_linked));
                break;
            case SCANNING_ERROR_NO_TAGS_FOUND:
                showRetryCancelDialog(getString(R.string.tag_linking_error_no_tags_found));
                break;
            case SERVER_ERROR_UNKNOWN:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unknown), error.toString()));
                break;
            default:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unsupported), error.toString()));
                break;
            }
    }

    /**
     * Ends the current session before beginning a new one, using the same vehicle-or-id choice as
     * onResume. It is reached from the confirm dialog's No button, from Retry, and from read or
     * write failures.
     */
    public void restartScanning() {
        mModel.getVehicleTagsManager().finishLinkingTag();
        if (mGivenVehicle != null) {
            mModel.getVehicleTagsManager().beginLinkingTag(this, mGivenVehicle);
        } else {
            mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
        }
    }

    /**
     * Retry restarts scanning; Cancel ends the session and returns to the vehicles list.
     */
    private void showRetryCancelDialog(String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(reason);
        builder.setPositiveButton(R.string.tagLinkRetry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartScanning();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mModel.getVehicleTagsManager().finishLinkingTag();
                showVehiclesFragment();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Ends the session before the dialog is shown; OK dismisses it and navigates to the vehicles
     * list.
     */
    private void showFailureDialog(String message) {
        mModel.getVehicleTagsManager().finishLinkingTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showVehiclesFragment();
            }
        });
        builder.setCancelable(false)
               .show();
    }

    private void showVehiclesFragment() {
        mActivity.showFragment("VehiclesFragment");
    }
}
