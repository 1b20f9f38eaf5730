/*
 * Links a Bluetooth LE tag to a vehicle in stages. beginLinkingTag records the session and starts
 * a scan on a duty-cycle thread, and TagScanCallback classifies each advertisement.
 * evaluateScanResults then picks the strongest known tag once it meets a signal threshold that
 * relaxes over time; otherwise tryCompatLinking falls back to an already connected version-2 tag.
 * After the backend confirms the tag can be linked, active tags are offered to the listener at
 * once, while inactive tags are first connected over GATT and offered after service discovery.
 * confirmLinkingTag sends the link request, SetTagResponseObserver handles the reply, and
 * finishLinkingTag resets all shared session fields, which the asynchronous callbacks re-check
 * before acting.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothDevice;
import com.talvario.sdk.bluetooth.CmtBluetoothGatt;
import com.talvario.sdk.bluetooth.CmtBluetoothGattCallback;
import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ScannedTag;
import com.talvario.sdk.types.ScannedTags;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class VehicleTagLinker {
    private static final String TAG = "VehicleTagLinker";
    public static boolean DEBUG;

    /**
     * Maps a lowercase tag MAC to the Clock.now() time until which scan results from that MAC are
     * rejected. startScanTimeout fills it and isScanTimedOut removes entries lazily once they
     * expire.
     */
    public final HashMap<String, Long> scanTimeoutByMac;

    public final Context context;
    /**
     * Listener callbacks and posted work go through this handler; the Context-only constructor
     * binds it to the main looper.
     */
    public final Handler handler;

    // settings & resources.
    public final Configuration configuration;
    public final SharedPreferences prefs;
    public final VehicleDb vehicleDb;
    public final TagStatusManager tagStatusManager;
    public final TagController tagController;
    public final BtScanBootstraper btScanBootstraper;

    /**
     * Wall-clock start of the current scan in ms. evaluateScanResults derives elapsed seconds from
     * it, so startTagScan must set it before any result arrives.
     */
    public Long scanStartTime;

    // bluetooth API objects
    public CmtBluetoothAdapter bluetoothAdapter;
    public TagScanCallback scanCallback;
    public ConnectionStateHandler gattCallback;
    /**
     * 16-byte patterns compared with scan record bytes 9..24 in onLeScan; rebuilt on every
     * startTagScan from the configured company ids.
     */
    public List<byte[]> companyUuids;
    /**
     * The duty-cycle thread; stopTagScan interrupts it, which ends its sleep early or makes its
     * next loop check return.
     */
    public Thread scanThread;

    // Linking state
    public Long vehicleId;
    /**
     * The tag the vehicle had when linking began; restorePrevTag re-links it if the new tag is not
     * activated.
     */
    public String linkTagMac;
    /**
     * listener and vehicleId are non-null only during a session, and the report methods use them
     * as the test that the session is still alive.
     */
    public VehicleTagLinkingListener listener;
    /**
     * When non-null, only a scanned tag with exactly this MAC can be selected. Scanned MACs are
     * lowercased and compared with equals, so this must be lowercase to match. It also decides
     * between the TAG_NOT_FOUND and NO_TAGS_FOUND scan errors.
     */
    public String requestedTagMac;
    /**
     * Set by evaluateScanResults or tryCompatLinking. While it is null the duty-cycle thread tries
     * compat linking and the backend callbacks drop their results.
     */
    public ScannedTag selectedTag;
    /**
     * Tells SetTagResponseObserver that the next reply belongs to a restore of the previous tag.
     */
    public boolean restoringPrevTag = false;
    /**
     * true only from sendLinkingConfirm until confirmLinkingTag, an error report or
     * finishLinkingTag. finishLinkingTag uses it to put an offered but unconfirmed tag on a scan
     * timeout.
     */
    public boolean linkConfirmed = false;

    /**
     * Opened only for inactive tags in connectToFoundTag; finishLinkingTag disconnects and closes
     * it.
     */
    public CmtBluetoothGatt gatt;
    /**
     * Set in onServicesDiscovered; blink, beep and activation instructions are written to it.
     */
    public BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Created only in connectToFoundTag, so it stays null for active tags and indicateLinkingTag
     * then returns early.
     */
    public TagSynchronousAccess tagAccess;

    /**
     * Null until the link-state reply says the tag can be linked; indicateLinkingTag does nothing
     * while either flag is null.
     */
    public Boolean supportsBeep;
    public Boolean supportsBlink;
    /**
     * Created in onServicesDiscovered; readChallengeAndLink and checkAuthorizeComplete both rely
     * on it.
     */
    public TagAuthorizer authorizer;

    // Tag scan meta data.
    public ScannedTags scannedTags; // tags seen during scanning. null outside of scanning.
    /**
     * One classification record per MAC seen in the current scan, used only to log why tags were
     * selected or rejected; stopTagScan clears it.
     */
    public final Map<String, TagScanMetaData> scanMetaDataByMac = new HashMap<>();

    /**
     * Gets each collaborator from its get factory and binds the handler to the main looper.
     */
    public VehicleTagLinker(Context context) {
        this(context, Sp.get(context), AppConfiguration.getConfiguration(context), VehicleDb.get(context),
             TagStatusManager.get(new DefaultCoreEnv(context)), TagController.get(context),
             BtScanBootstraper.get(context), new Handler(Looper.getMainLooper()));
    }

    /**
     * Takes every collaborator explicitly; session fields start null or false until
     * beginLinkingTag sets them.
     */
    public VehicleTagLinker(Context context, SharedPreferences prefs, Configuration configuration, VehicleDb vehicleDb,
            TagStatusManager tagStatusManager,
                     TagController tagController, BtScanBootstraper btScanBootstraper, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.configuration = configuration;
        this.vehicleDb = vehicleDb;
        this.restoringPrevTag = false;
        this.scanTimeoutByMac = new HashMap<>();
        this.prefs = prefs;
        this.tagStatusManager = tagStatusManager;
        this.tagController = tagController;
        this.btScanBootstraper = btScanBootstraper;
    }

    /**
     * Passes no required MAC, so the strongest qualifying tag can be chosen.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long shortVehicleId) {
        beginLinkingTag(listener, shortVehicleId, null);
    }

    /**
     * An unknown short id throws IllegalArgumentException before any session state changes.
     */
    public synchronized void beginLinkingTag(VehicleTagLinkingListener listener,
                                             Long shortVehicleId,
                                             String requestedTagMac) {

        Vehicle vehicle = vehicleDb.getVehicle(shortVehicleId);
        if (vehicle == null) {
            throw new IllegalArgumentException("No vehicle exists with the shortVehicleId " + shortVehicleId);
        }

        beginLinkingTag(listener, vehicle, requestedTagMac);
    }

    /**
     * Uses the vehicle's current tag MAC as the required MAC, so only that tag can be selected; a
     * null tagMacAddress leaves the choice open.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Vehicle vehicle) {
        beginLinkingTag(listener, vehicle, vehicle.tagMacAddress);
    }

    public synchronized void beginLinkingTag(VehicleTagLinkingListener listener,
                                             Vehicle vehicleFromBackend,
                                             String requestedTagMac) {
        if (listener == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }

        Long shortVehicleId = vehicleFromBackend.shortVehicleId;
        if (shortVehicleId == null) {
            throw new IllegalArgumentException("shortVehicleId must not be null");
        }

        CLog.i(TAG, null, "Starting beginLinkingTag for shortVehicleId: "+shortVehicleId, null);

        // A session already in progress is torn down first, which also stops its scan and closes
        // its GATT connection.
        if (this.listener != null) {
            finishLinkingTag();
        }

        this.listener = listener;
        this.vehicleId = shortVehicleId;
        this.requestedTagMac = requestedTagMac;
        // Kept apart from requestedTagMac: this one is only used to restore the old link, while
        // requestedTagMac only filters scanning.
        this.linkTagMac = vehicleFromBackend.tagMacAddress;
        this.linkConfirmed = false;

        // Paired with tagLinkingEnd in finishLinkingTag.
        btScanBootstraper.tagLinkingStart();

        // startTagScan returns false only when no Bluetooth adapter is available; the failure then
        // reaches the listener as a scanning error.
        if (!startTagScan()) {
            reportScanFailure();
        }
    }

    /**
     * Called by the app after onTagLinkingConfirm; does nothing without a session or a selected
     * tag.
     */
    public void confirmLinkingTag() {
        synchronized (this) {
            if (listener == null || getSelectedTag() == null) {
                return;
            }

            // Clearing the flag here keeps finishLinkingTag from putting a tag the user accepted
            // on a scan timeout.
            linkConfirmed = false;

            // Inactive tags must first have a challenge read over GATT. readChallengeAndLink does
            // that on a new thread, so this synchronized block returns at once.
            if (getSelectedTag().isNewInactiveUUID) {
                final String mac = getSelectedTag().mac;
                CLog.i(TAG, null, String.format("confirmLinkingTag found inactive tag %s", getSelectedTag()), null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readChallengeAndLink(mac);
                    }
                }).start();
                return;
            }

            CLog.i(TAG, null, String.format("confirmLinkingTag found active tag %s", getSelectedTag()), null);
            // Active tags are linked without a challenge, so the third argument is null.
            SetVehicleTagRequest data = new SetVehicleTagRequest(vehicleId, getSelectedTag().mac, null);
            linkVehicleToTag(data);
        }
    }

    /**
     * Link and restore requests share SetTagResponseObserver, which reads restoringPrevTag and the
     * selected tag to decide what the reply means.
     */
    public void linkVehicleToTag(SetVehicleTagRequest data) {
        vehicleDb.linkVehicleToTag(data, new SetTagResponseObserver(this));
    }

    /**
     * Works only after the GATT path has created tagAccess and the link-state reply has set both
     * capability flags; otherwise it returns silently.
     */
    public void indicateLinkingTag(boolean blink, boolean beep) {
        if (listener == null || getTagAccess() == null || getSelectedTag() == null) {
            return;
        }

        if (supportsBeep == null || supportsBlink == null) {
            return;
        }

        CLog.i(TAG, null,
                  String.format(
                          "Received indicateLinkingTag: Requested: {blink=%s, beep=%s} Available: {blink=%s, beep=%s}",
                          blink, beep, supportsBlink, supportsBeep), null);

        // && binds tighter than ||, so this rejects if any requested indication is unsupported.
        // For example, blink=true, beep=false and supportsBlink=false reports
        // ERROR_UNSUPPORTED_INDICATION_MODE and writes nothing.
        if (blink && !supportsBlink || beep && !supportsBeep) {
            reportLinkingError(VehicleTagLinkingError.ERROR_UNSUPPORTED_INDICATION_MODE);
            return;
        }

        // One 2-byte buffer is reused: blink is written first, and a failed blink write returns
        // before the beep write.
        byte[] msg = new byte[2];

        if (blink) {
            msg[0] = (byte) 0x13;
            msg[1] = (byte) 0x1;
            if (!getTagAccess().write(writeCharacteristic, msg, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportLinkingError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(TAG, null, "Sent blink command bytes: " + StringUtils.getHex(msg), null);
        }

        if (beep) {
            msg[0] = (byte) 0x14;
            msg[1] = 0;
            if (!getTagAccess().write(writeCharacteristic, msg, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportLinkingError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(TAG, null, "Sent beep command bytes: " + StringUtils.getHex(msg), null);
        }
    }

    /**
     * A null Throwable means the reply could not be used and maps to network-not-available.
     * Nothing is reported once no tag is selected.
     */
    public void handleNetworkError(Throwable e) {
        if (getSelectedTag() == null) { return; }
        if (e == null) {
            CLog.i(TAG, null, "Failing with unreachable network", null);
            reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
        } else {
            CLog.i(TAG, null, "Failing with network error " + e, null);

            // Server errors are mapped by their exact errorMessage string; any other string or
            // exception type becomes SERVER_ERROR_UNKNOWN.
            if (e instanceof AppServerResponseException) {
                AppServerResponseException ase = (AppServerResponseException)e;
                if (ase.errorMessage.equals("TAG_ALREADY_IN_USE")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                } else if (ase.errorMessage.equals("UNKNOWN_TAG")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN_TAG);
                } else if (ase.errorMessage.equals("NETWORK_ERROR")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
                } else {
                    CLog.w(TAG, "Unhandled error message " + ase.errorMessage, null);
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            } else {
                reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }


        }
    }
    
    /**
     * Prepares scan state and then starts DutyCycleTask. It returns false only when the adapter
     * lookup yields null, and by then companyUuids, scannedTags and scanStartTime are already set.
     */
    private boolean startTagScan() {
        companyUuids = new ArrayList<byte[]>();
        CLog.v(TAG, "startTagScan");

        StringBuilder name = new StringBuilder();
        List<Short> tagCompanyIds = configuration.getTagCompanyIds();
        if (tagCompanyIds != null) {
            for (Short integer : tagCompanyIds) {
                byte[] companyUuid = TagUtils.getCompanyUuid(integer);
                companyUuids.add(companyUuid);
                // Builds the log suffix: the first id gets ": " and later ids get ", ". For
                // example, ids 7 and 9 give ": tag_company_id=7 uuid=…, tag_company_id=9 uuid=…".
                if (name.length() > 0) {
                    name.append(", tag_company_id=" + integer + " uuid=" + StringUtils.getHex(companyUuid));
                } else {
                    name.append(": tag_company_id=" + integer + " uuid=" + StringUtils.getHex(companyUuid));
                }
            }
        }
        CLog.i(TAG, null, "startScanning" + name.toString(), null);

        // DI_UUID is added after the log text is built, so it does not appear in the startScanning
        // line.
        if (TagUtils.isDiscoveryInsureApp(context)) {
            companyUuids.add(TagConstants.DI_UUID);
        }

        // A non-null ScannedTags marks scanning as active; onScanResult rejects every result while
        // it is null.
        scannedTags = new ScannedTags();

        scanStartTime = System.currentTimeMillis();
        scanCallback = new TagScanCallback();
        bluetoothAdapter = TagUtils.getCmtBluetoothAdapter(context);

        if (bluetoothAdapter == null) {
            return false;
        }

        // A tag already connected is disconnected before scanning, and DutyCycleTask then
        // lengthens its window by 5 s.
        boolean connected = TagController.isConnected();
        if (connected) {
            CLog.w(TAG, "Disconnected immediately before scanning for tags", null);
            tagController.disconnectTag();
        }

        scanThread = new Thread(new DutyCycleTask(connected));
        scanThread.start();
        return true;
    }

    /**
     * Runs a scan window on its own thread: it starts the LE scan, sleeps for the window, stops
     * the scan and falls back to compat linking if nothing was selected.
     */
    private class DutyCycleTask implements Runnable {
        public final boolean connected;

        public DutyCycleTask(boolean connected) {
            this.connected = connected;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            // For example, a configured 10 s gives 10000 ms, or 15000 ms when a tag had been
            // connected.
            long tagActivationScanningTimeoutMs = InternalConfiguration.get(context).getTagActivationScanningTimeoutSec() * 1000L;
            if (connected) {
                // If we were connected to a tag, wait an extra 5 seconds.
                tagActivationScanningTimeoutMs += 5000L;
            }
            CLog.di(TAG, "BluetoothDutyCycleTask", "tagActivationScanningTimeoutMs="+Long.toString(tagActivationScanningTimeoutMs), null);

            // stopTagScan interrupts scanThread; when that is this thread, the set flag makes the
            // check at the top of the next pass return. If another thread stops the scan during
            // the sleep, the sleep throws and the loop breaks without calling tryCompatLinking
            // here.
            while (true) {
                try {
                    if (Thread.interrupted()) {
                        return;
                    }

                    CLog.i(TAG, null, "BluetoothDutyCycleThread on", null);
                    bluetoothAdapter.startLeScan(scanCallback);
                    Thread.sleep(tagActivationScanningTimeoutMs);

                    CLog.i(TAG, null, "BluetoothDutyCycleThread off", null);
                    stopTagScan();

                    // If no tag was selected, try linking a connected V2 tag instead.
                    if (getSelectedTag() == null) {
                        tryCompatLinking();
                    }
                } catch (InterruptedException e) {
                    CLog.i(TAG, null, "BluetoothDutyCycleThread " + e.getMessage(), null);
                    break;
                }
            }
        }
    }

    /**
     * Can be called repeatedly: later calls find scanCallback null and only interrupt and clear
     * again. A null scannedTags afterwards is the signal that onScanResult and evaluateScanResults
     * check.
     */
    private synchronized void stopTagScan() {
        CLog.i(TAG, null, "stopTagScan", null);
        if (scanThread != null) {
            scanThread.interrupt();
        }
        if (scanCallback != null && bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        scanCallback = null;

        scannedTags = null;
        scanMetaDataByMac.clear();
    }

    /**
     * Fallback when scanning selected nothing: it uses a tag already connected to the phone if its
     * hardware major version is 2. The preference defaults to true, and when it is off the scan
     * failure is reported instead.
     */
    private synchronized void tryCompatLinking() {
        if (getSelectedTag() != null || vehicleId == null) {
            return;
        }

        if (!prefs.getBoolean("enable_v2_linking_compatibility_mode", true)) {
            reportScanFailure();
            return;
        }

        // We have not found a known good tag at this point.. look for currently connected V2 tags.
        CLog.i(TAG, null, "Looking for connected V2 tags for compat linking...", null);
        TagSummary activeTagSummary = tagStatusManager.getConnectedTagSummary();
        if (activeTagSummary != null && activeTagSummary.hardwareVersion.major == 2) {
            String foundMac = activeTagSummary.mac;
            // No Bluetooth device is attached, because this tag comes from tagStatusManager rather
            // than from a scan.
            final ScannedTag compatTag = new ScannedTag(foundMac, false, null, -10);

            // A requested MAC that differs from the connected tag ends the attempt with the
            // TAG_NOT_FOUND error.
            if (requestedTagMac != null && !foundMac.equals(requestedTagMac)) {
                reportScanFailure();
                return;
            }

            CLog.i(TAG, null, "Found connected V2 for compat linking: " + compatTag.toString(), null);
            selectedTag = compatTag;
            // The link-state check is posted so that it runs on the handler's thread, outside this
            // synchronized method.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkTagLinkState(compatTag);
                }
            });
        } else {
            reportScanFailure();
        }
    }

    /**
     * Does nothing once finishLinkingTag has cleared vehicleId, so late scan endings after a
     * session ends report nothing.
     */
    private void reportScanFailure() {
        if (vehicleId == null) {
            return;
        }

        if (requestedTagMac == null) {
            reportLinkingError(VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        } else {
            reportLinkingError(VehicleTagLinkingError.SCANNING_ERROR_TAG_NOT_FOUND);
        }
    }

    /**
     * Receives only advertisements that TagScanCallback recognised. It drops them if scanning has
     * stopped or the MAC is on a scan timeout; otherwise it stores them and re-evaluates.
     */
    private synchronized void onScanResult(String mac, boolean supportsBlink, CmtBluetoothDevice device, int rssi) {
        ScannedTag scannedTag = new ScannedTag(mac, supportsBlink, device, rssi);

        CLog.i(TAG, null, "scannedTag=" + scannedTag, null);

        if (scannedTags == null) {
            markRejected(TAG_REASON_FOR_REJECTION.SCANNING_WAS_STOPPED, mac);
            return;
        }

        if (isScanTimedOut(scannedTag.mac)) {
            markRejected(TAG_REASON_FOR_REJECTION.LOCAL_TAG_SCAN_TIMEOUT, mac);
            return;
        }

        scannedTags.add(scannedTag);
        // make a quick assessment
        evaluateScanResults();
    }

    /**
     * Runs on each accepted result rather than on a timer, so both time limits only take effect
     * when advertisements arrive.
     */
    private synchronized void evaluateScanResults() {
        // Integer division: the threshold is max(-55 - 5*elapsed, -82), which gives -65 at 2 s,
        // -80 at 5 s and -82 from 6 s on.
        final long elapsedscanSeconds = (System.currentTimeMillis() - scanStartTime) / 1000;
        final long maxRSSI = -55L; // we need a scan result that shows RSSI >= maxRSSI
        final long minRSSI = -82L; // don't want to scan over this.
        final long dropRSSI = 5L; // the rate of drop per second since the start of the scan.
        // we don't scan at maxRSSI before the 1st second has passed.
        long scanRSSI = Math.max(maxRSSI - (elapsedscanSeconds * dropRSSI), minRSSI);

        // 8s scan time is the longest scan time if everything else is timed out.
        if (elapsedscanSeconds > 8) {
            // stopTagScan interrupts the duty-cycle sleep, so compat linking is tried here
            // after this timeout.
            if (scannedTags != null && scannedTags.tags.size() > 0) {
                // Every tag seen is logged as rejected for the global timeout before the scan
                // stops.
                for (ScannedTag t : scannedTags.tags) {
                    markRejected(TAG_REASON_FOR_REJECTION.GLOBAL_SCAN_TIMEOUT, t.mac);
                }
            }
            stopTagScan();
            tryCompatLinking();

        } else if (elapsedscanSeconds > 1) {
            // Elapsed time here is 2..8 s, so results arriving in the first two seconds are stored
            // but never selected.
            if (scannedTags != null) {
                // Only the strongest tag is considered. With a requested MAC, the tag is chosen
                // only when it is the strongest seen, whatever its RSSI; otherwise the strongest
                // must meet the threshold.
                ScannedTag topTag = scannedTags.getHighestRssi();

                if ((requestedTagMac == null && topTag.rssi >= scanRSSI) || topTag.mac.equals(requestedTagMac)) {
                    // The scan stops before the server check. Because stopTagScan clears
                    // scanMetaDataByMac, the markSelected call below takes its missing-entry
                    // branch.
                    stopTagScan();
                    selectedTag = topTag;
                    markSelected(TAG_REASON_FOR_LINKING.EXCEEDS_REQUIRED_SIGNAL_STRENGTH, topTag.mac);
                    checkTagLinkState(topTag);
                } else {
                    //this is just for log information.
                    for (ScannedTag t : scannedTags.tags) {
                        // Every seen tag is marked again on each evaluation; markRejected only
                        // logs when the reason actually changes.
                        markRejected(TAG_REASON_FOR_REJECTION.INSUFFICIENT_SIGNAL_STRENGTH, t.mac);
                    }
                    CLog.i(TAG, null, "Rejected top tag with RSSI " + Integer.toString(topTag.rssi) + " searching for " + Long.toString(scanRSSI), null);
                }
            }
        }
    }

    /**
     * Asks the backend about a single MAC and reads only the first entry of the reply.
     */
    private void checkTagLinkState(final ScannedTag tag) {
        vehicleDb.getTagLinkState(new TagsLinkStateRequest(tag.mac), new Observer<TagsLinkStateResponse>() {
            @Override
            public void onSubscribe(Disposable b) {
            }

            @Override
            public void onNext(TagsLinkStateResponse tagsLinkStateResponse) {
                // finishLinkingTag may have cleared the selection while the request was pending;
                // the result is then dropped.
                if (getSelectedTag() == null) {
                    markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, tag.mac);
                    return;
                }

                CLog.i(TAG, null, "onTagsLinkStateResponse " + tagsLinkStateResponse, null);

                if (tagsLinkStateResponse.tags.get(0).canLink) {
                    supportsBlink = tagsLinkStateResponse.tags.get(0).supportsBlink;
                    supportsBeep = tagsLinkStateResponse.tags.get(0).supportsBeep;

                    markSelected(TAG_REASON_FOR_LINKING.SERVER_VALIDATES_TAG_CAN_BE_LINKED, getSelectedTag().mac);
                    // Inactive tags go through GATT, and their confirm is sent from
                    // onServicesDiscovered. Active tags are confirmed at once with both indication
                    // flags false.
                    if (getSelectedTag().isNewInactiveUUID) {
                        connectToFoundTag();
                    } else {
                        sendLinkingConfirm(false, false);
                    }
                } else if (tagsLinkStateResponse.tags.get(0).isLinked) {
                    markRejected(TAG_REASON_FOR_REJECTION.SERVER_REJECTION_ALREADY_LINKED, tag.mac);
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                } else {
                    markRejected(TAG_REASON_FOR_REJECTION.SERVER_REJECTION_UNKNOWN_ERROR, tag.mac);
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The same stale-session check as onNext; only a live session gets the error
                // mapped for the listener.
                if (getSelectedTag() == null) {
                    markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, tag.mac);
                } else {
                    markRejected(TAG_REASON_FOR_REJECTION.ERROR_REACHING_BACKEND, getSelectedTag().mac);
                    CLog.w(TAG, "onTagsLinkStateResponse " + e, null);
                    handleNetworkError(e);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The callback is created before connectGatt so it receives the first events. tagAccess is
     * assigned only after connectGatt returns, which is why the callbacks null-check it. The
     * selected tag must carry a device, which scanned tags do.
     */
    private void connectToFoundTag() {
        CLog.i(TAG, null, "Trying to connect to found tag " + getSelectedTag().mac, null);
        gattCallback = new ConnectionStateHandler();
        gatt = getSelectedTag().device.connectGatt(null, true, gattCallback);

        tagAccess = new TagSynchronousAccess();
        getTagAccess().init(getSelectedTag().mac, gatt);
    }

    /**
     * Bridges GATT events: a connection triggers service discovery, read and write completions go
     * to tagAccess, and discovery finishes the setup. A disconnect is only logged.
     */
    protected class ConnectionStateHandler extends CmtBluetoothGattCallback {
        public ConnectionStateHandler() {
        }

        @Override
        public void onConnectionStateChange(CmtBluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, null, "Connected. Discovering services...", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.i(TAG, null, "Received GATT Disconnect for tag: " + gatt.getDevice().getAddress(), null);
            }
        }

        @Override
        public void onCharacteristicRead(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (getTagAccess() != null) {
                getTagAccess().readNotify(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (getTagAccess() != null) {
                getTagAccess().writeNotify(characteristic, status);
            }
        }

        @Override
        public void onServicesDiscovered(CmtBluetoothGatt gatt,
                                         int status) {
            // The status argument is not checked; the outcome depends only on whether the tag
            // service is present.
            BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            if (tagService == null) {
                CLog.e(TAG, "Cannot find tag service");
                markRejected(TAG_REASON_FOR_REJECTION.CANNOT_FIND_TAG_SERVICES, getSelectedTag().mac);
                reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }

            //GATT Stuff
            writeCharacteristic = tagService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            // Both characteristics come from the same service: the authorizer gets the read one
            // for the challenge, and writes go through writeCharacteristic.
            BluetoothGattCharacteristic readCharacteristic = tagService.getCharacteristic(UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));

            // Server Challenge read/write
            authorizer = new TagAuthorizer(context, gatt.getDevice().getAddress(), readCharacteristic, getTagAccess());

            CLog.i(TAG, null, "Finished service discovery", null);
            // The confirm goes out only now, when writeCharacteristic and authorizer both exist
            // for indicateLinkingTag and confirmLinkingTag to use.
            sendLinkingConfirm(supportsBeep, supportsBlink);
        }
    }

    /**
     * Dropped silently without a session. It clears linkConfirmed so finishLinkingTag will not
     * time out the tag, and calls from off the main looper are posted.
     */
    private void reportLinkingError(final VehicleTagLinkingError error) {
        if (vehicleId == null || listener == null) { return; }

        linkConfirmed = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendLinkingFailed(error);
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The session may end between post and run, so the check is repeated.
                    if (vehicleId == null || listener == null) { return; }
                    sendLinkingFailed(error);
                }
            });
        }
    }

    /**
     * The MAC is null when no tag was selected yet, as with scan failures.
     */
    private void sendLinkingFailed(VehicleTagLinkingError error) {
        if (vehicleId == null || listener == null) { return; }

        CLog.i(TAG, null, "Sending onTagLinkingFailed with error " + error.toString(), null);
        if (getSelectedTag() == null) {
            listener.onTagLinkingFailed(vehicleId, null, error);
        } else {
            listener.onTagLinkingFailed(vehicleId, getSelectedTag().mac, error);
        }
    }

    /**
     * linkConfirmed is set at once, even when delivery is posted; the posted runnable checks the
     * session again before calling the listener.
     */
    private void sendLinkingConfirm(final boolean indicatingBeep, final boolean indicatingBlink) {
        if (listener == null || getSelectedTag() == null) { return; }

        CLog.i(TAG, null, String.format("Sending onTagLinkingConfirm for tag %s with beep=%s, blink=%s", getSelectedTag(), indicatingBeep, indicatingBlink), null);

        linkConfirmed = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onTagLinkingConfirm(getSelectedTag().mac, indicatingBeep, indicatingBlink);
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null || getSelectedTag() == null) { return; }
                    listener.onTagLinkingConfirm(getSelectedTag().mac, indicatingBeep, indicatingBlink);
                }
            });
        }
    }

    /**
     * The listener is notified only with a full session, but syncVehicles runs in every case; it
     * requests the vehicle list and only logs the result.
     */
    private void notifyLinkingComplete() {
        if (getSelectedTag() != null && vehicleId != null && listener != null) {
            CLog.i(TAG, null,
                      String.format(Locale.US, "Sending onTagLinkingComplete for tag %s with vehicle=%s", getSelectedTag(), vehicleId), null);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onTagLinkingComplete(vehicleId, getSelectedTag().mac);
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null || getSelectedTag() == null || vehicleId == null) { return; }
                        listener.onTagLinkingComplete(vehicleId, getSelectedTag().mac);
                    }
                });
            }
        }
        syncVehicles();
    }

    /**
     * Ends the session and resets every field the linking steps set; beginLinkingTag also calls it
     * when a listener is already set. Each release step is guarded, so it runs without an active
     * session too.
     */
    public void finishLinkingTag() {
        synchronized (this) {
            CLog.i(TAG, null,
                      String.format("Received finishLinkingTag. Linking state: bluetoothGatt=%s, pendingVehicleId=%s, pendingScannedTag=%s",
                                    gatt, vehicleId, getSelectedTag()), null);

            stopTagScan();

            // The connection is disconnected before it is closed.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }

            // linkConfirmed is still true only for a tag that was offered to the listener and then
            // neither confirmed nor failed.
            if (linkConfirmed && getSelectedTag() != null) {
                startScanTimeout(getSelectedTag().mac);
            }

            this.authorizer = null;
            this.writeCharacteristic = null;
            this.listener = null;
            this.scanStartTime = null;
            this.scannedTags = null;
            this.selectedTag = null;
            this.vehicleId = null;
            this.tagAccess = null;
            this.gatt = null;
            this.gattCallback = null;
            this.supportsBeep = null;
            this.supportsBlink = null;
            this.linkTagMac = null;
            this.restoringPrevTag = false;
            this.linkConfirmed = false;

            btScanBootstraper.tagLinkingEnd();
        }
    }

    /**
     * Reads the timeout as a string preference, where the default "0" turns it off. A non-numeric
     * value makes Integer.parseInt throw NumberFormatException. For example, "30" stores
     * Clock.now() + 30000.
     */
    private boolean startScanTimeout(String mac) {
        String scanTimeoutSecondsStr = prefs.getString("tag_activation_negative_indication_timeout_seconds", "0");
        int scanTimeoutInSeconds = Integer.parseInt(scanTimeoutSecondsStr);

        if (scanTimeoutInSeconds == 0) {
            CLog.v(TAG, String.format("Not scan timing out tag %s - config is set to 0", mac));
            return false;
        } else if (scanTimeoutInSeconds < 0) {
            CLog.e(TAG, String.format(Locale.US, "Got a bad value for scan timeout seconds: %d", scanTimeoutInSeconds));
            return false;
        }

        // The multiplication is done in int before widening to long, so values above 2147483
        // seconds wrap around.
        long scanTimeoutEnd = Clock.now() + scanTimeoutInSeconds * 1000;
        CLog.i(TAG, null,
                  String.format(Locale.US, "Scan timing out %s until %d", mac, scanTimeoutEnd), null);
        scanTimeoutByMac.put(mac, scanTimeoutEnd);
        return true;
    }

    /**
     * Returns true while Clock.now() is at most the stored end. The first check after expiry
     * removes the entry; for example, with end 1000, now 1000 is still timed out and now 1001
     * removes it.
     */
    private boolean isScanTimedOut(String mac) {
        if (!scanTimeoutByMac.containsKey(mac)) {
            return false;
        }
        long scanTimeoutEnd = scanTimeoutByMac.get(mac);
        if  (Clock.now() > scanTimeoutEnd) {
            scanTimeoutByMac.remove(mac);
            return false;
        }
        return true;
    }

    /**
     * Failures are only logged and do not change the linking result already sent.
     */
    private void syncVehicles() {
        vehicleDb.getVehicles(new Observer<Vehicles>() {
            @Override
            public void onSubscribe(Disposable disposable) { }

            @Override
            public void onNext(Vehicles value) {
                CLog.i(TAG, null, "Synced vehicles from backend upon linking tag with vehicles " + value.toString(), null);
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "Unable to sync vehicles from backend upon linking tag ", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public ScannedTag getSelectedTag() {
        return selectedTag;
    }

    public TagSynchronousAccess getTagAccess() {
        return tagAccess;
    }

    public TagAuthorizer getAuthorizer() {
        return authorizer;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Public static bridges that let SetTagResponseObserver and DelayedActivationRunner reach
     * private methods of the linker.
     */
    public static void reportLinkingErrorStatic(VehicleTagLinker linker, VehicleTagLinkingError error) {
        linker.reportLinkingError(error);
    }

    public static void notifyLinkingCompleteStatic(VehicleTagLinker linker) {
        linker.notifyLinkingComplete();
    }

    public static void checkAuthorizeCompleteStatic(VehicleTagLinker linker, TagAuthorizer authorizer,
                                                    TagSynchronousAccess access, Long vId, String linkTagMac) {
        linker.checkAuthorizeComplete(authorizer, access, vId, linkTagMac);
    }

    // Authorizes the newly linked tag; restores the previous tag if it was not activated.
    private void checkAuthorizeComplete(final TagAuthorizer authorizer,
                                final TagSynchronousAccess access,
                                final Long vId,
                                final String linkTagMac) {
        // Runs on the thread RestoreActivationTask starts. The parameters hold the values captured
        // when the activation writes finished, while the null test reads the current field, so a
        // session that finishLinkingTag has cleared goes straight to restoring.
        CLog.i(TAG, null, "in checkAuthorizeComplete...", null);

        if (getAuthorizer() == null) {
            restorePrevTag(vId, linkTagMac);
            return;
        }

        // The authorization result is only logged; completion depends on access.isTagActivated
        // alone.
        TagAuthorizer.AuthorizeResult authorizeResult = authorizer.authorize();

        if (authorizeResult == TagAuthorizer.AuthorizeResult.SUCCESS) {
            CLog.i(TAG, null, "Successfully authorized newly linked tag", null);
        } else {
            CLog.w(TAG, "Failed to authorize newly linked tag", null);
        }

        if (access.isTagActivated()) {
            CLog.i(TAG, null, "Tag is successfully activated", null);
            notifyLinkingComplete();
        } else {
            CLog.i(TAG, null, "Tag was not successfully activated. Restoring old tag: " + linkTagMac, null);
            restorePrevTag(vId, linkTagMac);
        }
    }

    /**
     * Runs on the thread that confirmLinkingTag starts. If no authorizer has been set, the
     * resulting exception is caught below and reported as ERROR_READ_FROM_TAG_FAILED.
     */
    private void readChallengeAndLink(String mac) {

        if (getSelectedTag() == null) {
            markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, mac);
            reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }

        CLog.i(TAG, null, "In readChallengeAndSetVehicleTag...", null);

        byte[] challenge = null;
        try {
            challenge = getAuthorizer().readChallenge();
            if (challenge == null) {
                CLog.i(TAG, null, "Failed to read challenge", null);
                markRejected(TAG_REASON_FOR_REJECTION.FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG, getSelectedTag().mac);
                reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
            markRejected(TAG_REASON_FOR_REJECTION.ERROR_RECEIVING_CHALLENGE_FROM_TAG, getSelectedTag().mac);
            reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }
        CLog.i(TAG, null, "Got challenge from " + getSelectedTag().mac, null);

        // NO_WRAP keeps the Base64 text on one line; the link reply is then handled by
        // SetTagResponseObserver.
        final String base64encodedChallenge = Base64.encodeToString(challenge, Base64.NO_WRAP);
        final SetVehicleTagRequest data = new SetVehicleTagRequest(vehicleId, getSelectedTag().mac, base64encodedChallenge);
        linkVehicleToTag(data);
    }

    /**
     * Re-links the vehicle to its old MAC even when that MAC is null; the request then carries a
     * null MAC. Setting restoringPrevTag makes SetTagResponseObserver log the success or report
     * ERROR_ACTIVATION_COMMANDS_FAILED.
     */
    public void restorePrevTag(Long vId, String linkTagMac) {
        if (linkTagMac == null) {
            CLog.i(TAG, null, "prevLinkMacAddress is null. Either this tag was not previously linked, or the previous tag has been lost", null);
        }

        restoringPrevTag = true;
        linkVehicleToTag(new SetVehicleTagRequest(vId, linkTagMac, null));
    }

    /**
     * Logs once per change of reason. After stopTagScan has cleared the map, calls take the first
     * branch and only log a warning.
     */
    private void markSelected(TAG_REASON_FOR_LINKING reason, String mac) {
        TagScanMetaData md = scanMetaDataByMac.get(mac);
        if (md == null) {
            CLog.w(TAG, "Tag selected for linking: " + mac + " " + reason, null);
        } else if (md.linkReason != reason) {
            md.linkReason = reason;
            CLog.i(TAG, null, "Tag selected for linking: " + mac + " " + md, null);
        } // otherwise already logged, no need to do it again.
    }

    /**
     * Only rejectReason is overwritten, and linkReason is kept. A missing entry, such as one for a
     * MAC seen after stopTagScan, is only logged.
     */
    private void markRejected(TAG_REASON_FOR_REJECTION reason, String mac) {
        TagScanMetaData md = scanMetaDataByMac.get(mac);
        if (md == null) {
            CLog.i(TAG, null, "(missing tag scan meta-data) Tag rejected for linking: " + mac + " " + reason, null);
        } else if (md.rejectReason != reason) {
            md.rejectReason = reason;
            CLog.i(TAG, null, "Tag rejected for linking: " + mac + " " + md, null);
        } // otherwise already logged, no need to do it again.
    }

    /**
     * Equality covers both reasons, so an entry whose reason markSelected or markRejected changed
     * is replaced by the next advertisement's fresh record.
     */
    private void saveScanMetaData(TagScanMetaData md) {
        TagScanMetaData savedMd = scanMetaDataByMac.get(md.mac);
        if (!md.equals(savedMd)) {
            CLog.i(TAG, null, "Initial tag scan state: " + md, null);
            scanMetaDataByMac.put(md.mac, md);
        }
    }

    /**
     * Classifies each advertisement by the 16 bytes at scan record offsets 9..24, trying the known
     * patterns in order; a later test runs only if the earlier ones failed. Only recognised tags
     * reach onScanResult.
     */
    private class TagScanCallback implements CmtBluetoothAdapter.LeScanCallback {
        @Override
        public synchronized void onLeScan(CmtBluetoothDevice device, int rssi, byte[] scanRecord) {
            String mac = device.getAddress().toLowerCase(Locale.US);
            TagScanMetaData md = TagScanMetaData.create(mac);

            // Reads reach index 24, so shorter records are skipped before any metadata is saved.
            if (scanRecord == null || scanRecord.length < 25) {
                return;
            }

            CLog.v(TAG, "onLeScan sees mac=" + mac + " scanRecord=" + StringUtils.getHex(scanRecord, ":"));

            // At first the flag means "all 16 bytes match INACTIVATE_UUID". A mismatch is what
            // marks tagActivated, and the same variable is then reused for the later pattern
            // tests.
            boolean drivewellGenericTag = true;
            for (int a = 0; a < 16; a++) {
                if (scanRecord[a + 9] != TagConstants.INACTIVATE_UUID[a]) {
                    drivewellGenericTag = false;
                    break;
                }
            }
            if (!drivewellGenericTag) {
                md.tagActivated = true;
            }

            // Generic DriveWell tag: bytes 3..14 match and the first byte is 52, 53 or 54.
            if (!drivewellGenericTag) {
                drivewellGenericTag = true;
                // These positions cover scan record indices 12..23. Index 9 is tested in the next
                // condition, and indices 10, 11 and 24 are not compared.
                for (int i = 3; i < 15; i++) {
                    if (scanRecord[i + 9] != TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        drivewellGenericTag = false;
                        break;
                    }
                }
                if (drivewellGenericTag && (scanRecord[9] == 52 || scanRecord[9] == 53 || scanRecord[9] == 54)) {
                    CLog.v(TAG, "Found Generic DriveWell tag");
                    md.drivewellGeneric = true;
                }
                else {
                    // Matching bytes without an allowed first byte count as no match, so the SVR
                    // test still runs.
                    drivewellGenericTag = false;
                }
            }

            // SVR beacon
            if (!drivewellGenericTag) {
                drivewellGenericTag = true;
                // Checks the first 15 of 16 positions. Position 1 must equal 0xE3, and every other
                // position may match any of the three SVR patterns on its own, so one position
                // from ACTIVE and the next from PARKED still match.
                for (int i = 0; i < 15; i++) {
                    if (i == 1) {
                        if (scanRecord[i + 9] != (byte)0xE3) {
                            drivewellGenericTag = false;
                            break;
                        }
                    } else if (scanRecord[i + 9] != TagConstants.SVR_UUID_ACTIVE[i]
                            && scanRecord[i + 9] != TagConstants.SVR_UUID_PARKED[i]
                            && scanRecord[i + 9] != TagConstants.SVR_UUID_INACTIVE[i]) {
                        drivewellGenericTag = false;
                        break;
                    }
                }
                if (drivewellGenericTag) {
                    CLog.v(TAG, "Found SVR beacon");
                    md.svrTag = true;
                }
            }

            // The LINKME test runs only when none of the earlier patterns matched.
            boolean linkmaTag = false;
            if (!drivewellGenericTag) {
                linkmaTag = true;
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[i + 9] != TagConstants.LINKME_UUID[i]) {
                        linkmaTag = false;
                        break;
                    }
                }
                if (linkmaTag) {
                    CLog.v(TAG, "Found LINKME beacon");
                    md.linkmeBeacon = true;
                }
            }

            // Despite its name, this is true for any recognised kind, including LINKME beacons
            // and, below, company matches.
            boolean isDriveWellGeneric = drivewellGenericTag ||linkmaTag;

            // Company patterns are tried until one matches all 16 bytes; an empty list skips this
            // step.
            if (!isDriveWellGeneric && companyUuids.size() > 0) {
                //at least look for some company in list.
                CLog.v(TAG, "uuids size=" + companyUuids.size());
                for (int j = 0; j < companyUuids.size() && !isDriveWellGeneric; j++) {
                    byte[] companyUuid = companyUuids.get(j);
                    // this really is just for logging.
                    byte[] scanUuid = new byte[TagConstants.DRIVEWELL_GENERIC_UUID.length];
                    for (int a = 0; a < 16; a++) {
                        scanUuid[a] = scanRecord[a + 9];
                    }
                    boolean macMatch = true;
                    for (int a = 0; a < 16; a++) {
                        if (scanRecord[a + 9] != companyUuid[a]) {
                            macMatch = false;
                            break;
                        }
                    }
                    CLog.v(TAG,
                            "testing companyUuid=" + StringUtils.getHex(companyUuid) + " scanUuid=" + StringUtils.getHex(scanUuid)
                                    + " match=" + macMatch);
                    if (macMatch) {
                        CLog.v(TAG, "Found company_id match");
                        md.companyMatch = true;
                        isDriveWellGeneric = true;
                    }
                }
            }

            // Unrecognised advertisements are still saved with UNKNOWN_TAG for logging but never
            // reach onScanResult.
            if (!isDriveWellGeneric) {
                md.rejectReason = TAG_REASON_FOR_REJECTION.UNKNOWN_TAG;
            }

            saveScanMetaData(md);

            if (isDriveWellGeneric) {
                // Blink support comes from comparing the last byte read, index 24, with a fixed
                // value.
                boolean supportsBlink = scanRecord[24] == (byte)0x96 ? true : false;
                onScanResult(mac, supportsBlink, device, rssi);
            }
        }
    }

    /**
     * A mutable per-MAC record of how an advertisement was classified and why its tag was selected
     * or rejected. equals and hashCode cover every field, including both reasons, and both
     * dereference mac, so mac must be non-null.
     */
    public static class TagScanMetaData {
        public static TagScanMetaData create(String mac) {
            return new TagScanMetaData(mac);
        }

        public TagScanMetaData(String mac) {
            this.mac = mac;
        }

        public String mac = null;
        public boolean tagActivated = false;
        public boolean drivewellGeneric = false;
        public boolean linkmeBeacon = false;

        // why did it pass the filter ready for linking?
        public TAG_REASON_FOR_LINKING linkReason = TAG_REASON_FOR_LINKING.NONE;

        public boolean companyMatch = false;
        public boolean svrTag = false;

        // why was it rejected?
        public TAG_REASON_FOR_REJECTION rejectReason = TAG_REASON_FOR_REJECTION.NONE;

        /**
         * These private fluent setters and the public static variants below change the given
         * instance in place and return that same instance.
         */
        private TagScanMetaData markCompanyMatch() {
            companyMatch = true;
            return this;
        }

        private TagScanMetaData markSvr() {
            svrTag = true;
            return this;
        }

        private TagScanMetaData markActivated() {
            tagActivated = true;
            return this;
        }

        private TagScanMetaData markDrivewellGeneric() {
            drivewellGeneric = true;
            return this;
        }

        private TagScanMetaData withRejectReason(TAG_REASON_FOR_REJECTION reason) {
            this.rejectReason = reason;
            return this;
        }

        private TagScanMetaData withLinkReason(TAG_REASON_FOR_LINKING reason) {
            this.linkReason = reason;
            return this;
        }

        private TagScanMetaData markLinkme() {
            linkmeBeacon = true;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TagScanMetaData)) return false;

            TagScanMetaData that = (TagScanMetaData) o;

            if (tagActivated != that.tagActivated) return false;
            if (drivewellGeneric != that.drivewellGeneric) return false;
            if (linkmeBeacon != that.linkmeBeacon) return false;
            if (companyMatch != that.companyMatch) return false;
            if (svrTag != that.svrTag) return false;
            if (!mac.equals(that.mac)) return false;
            if (linkReason != that.linkReason) return false;
            return rejectReason == that.rejectReason;

        }

        @Override
        public int hashCode() {
            int result = mac.hashCode();
            result = 31 * result + (tagActivated ? 1 : 0);
            result = 31 * result + (drivewellGeneric ? 1 : 0);
            result = 31 * result + (linkmeBeacon ? 1 : 0);
            result = 31 * result + linkReason.hashCode();
            result = 31 * result + (companyMatch ? 1 : 0);
            result = 31 * result + (svrTag ? 1 : 0);
            result = 31 * result + rejectReason.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // The positional indices fix the output order; reasons are printed by their enum name.
            return String.format("{scanned_mac_address=%1$s, tag_is_activated=%2$s, is_drivewell_generic_tag=%3$s, is_linkme_beacon=%4$s, " +
                                 "tag_matches_company=%5$s, is_svr_tag=%6$s, reason_rejected=%7$s, reason_for_linking=%8$s}",
                                 mac, tagActivated, drivewellGeneric, linkmeBeacon, companyMatch, svrTag, rejectReason.name(), linkReason.name());
        }

        public static TagScanMetaData markSvrStatic(TagScanMetaData md) {
            md.svrTag = true;
            return md;
        }

        public static TagScanMetaData markCompanyMatchStatic(TagScanMetaData md) {
            md.companyMatch = true;
            return md;
        }

        public static TagScanMetaData markLinkmeStatic(TagScanMetaData md) {
            md.linkmeBeacon = true;
            return md;
        }

        public static TagScanMetaData markDrivewellGenericStatic(TagScanMetaData md) {
            md.drivewellGeneric = true;
            return md;
        }

        public static TagScanMetaData markActivatedStatic(TagScanMetaData md) {
            md.tagActivated = true;
            return md;
        }

        public static TagScanMetaData withRejectReasonStatic(TagScanMetaData md, TAG_REASON_FOR_REJECTION reason) {
            md.rejectReason = reason;
            return md;
        }

        public static TagScanMetaData withLinkReasonStatic(TagScanMetaData md, TAG_REASON_FOR_LINKING reason) {
            md.linkReason = reason;
            return md;
        }

        public static TAG_REASON_FOR_REJECTION getRejectReason(TagScanMetaData instance) {
            return instance.rejectReason;
        }

        public static TAG_REASON_FOR_LINKING getLinkReason(TagScanMetaData instance) {
            return instance.linkReason;
        }

        public static String getMac(TagScanMetaData instance) {
            return instance.mac;
        }
    }

    /**
     * Stored in TagScanMetaData.linkReason by markSelected and shown only in log output.
     */
    enum TAG_REASON_FOR_LINKING {
        EXCEEDS_REQUIRED_SIGNAL_STRENGTH,
        SERVER_VALIDATES_TAG_CAN_BE_LINKED,
        NONE
    }
    /**
     * Stored in TagScanMetaData.rejectReason by markRejected or onLeScan and shown only in log
     * output.
     */
    enum TAG_REASON_FOR_REJECTION {
        UNKNOWN_TAG,
        SCANNING_WAS_STOPPED,
        TAG_LINKING_WAS_STOPPED,
        LOCAL_TAG_SCAN_TIMEOUT,
        GLOBAL_SCAN_TIMEOUT,
        ANOTHER_TAG_FOUND_WITH_STRONGER_SIGNAL,
        INSUFFICIENT_SIGNAL_STRENGTH,
        SERVER_REJECTION_ALREADY_LINKED,
        SERVER_REJECTION_UNKNOWN_ERROR,
        CANNOT_FIND_TAG_SERVICES,
        FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG,
        ERROR_RECEIVING_CHALLENGE_FROM_TAG,
        ERROR_REACHING_BACKEND,
        NONE
    }
}
