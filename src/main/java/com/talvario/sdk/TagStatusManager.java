/*
 * Keeps the state of the currently connected tag in memory, backed by TagDb, and decides whether a
 * scanned tag may be connected. It checks company ids from the server or config, the vehicle
 * record and the configured delays. Pending connection registrations are uploaded to the app
 * server, and each accepted one is re-emitted through registerConnectionSubject. A lowercase MAC
 * whitelist is kept in preferences and cached in memory. The cached connection and whitelist
 * fields are guarded by the instance monitor. A user id of zero or less from the user manager
 * wipes both the memory state and the tag and vehicle databases.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.TagScanTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.TagStatusSummary;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleConnectionStatus;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.Scheduler;

import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TagStatusManager {
    private static final String TAG = "TagStatusManager";
    private static final String TAG_WHITELIST_KEY = "TAG_WHITELIST_KEY";
    private static final String IS_TAG_WHITELIST_ENABLED_KEY = "IS_TAG_WHITELIST_ENABLED_KEY";
    /**
     * Process-wide instance; it is created on the first get call and can be replaced through
     * setInstance.
     */
    public static TagStatusManager instance;
    public final CoreEnv env;
    public final TagDb tagDb;
    public final VehicleDb vehicleDb;

    /**
     * In-memory copy of the connected tag. loadSummary fills it from the database at most once,
     * setTagStatus replaces it, and clearConnectedTag nulls it.
     */
    public TagStatusSummary connectedTagSummary;
    public TagStatus tagStatus;
    /**
     * Set on the first loadSummary call and never reset, so later calls to
     * getConnectedTagMacAddress or isConnected do not reread the database, even after
     * clearConnectedTag.
     */
    public boolean summaryLoaded = false;

    /**
     * Null means not loaded yet: isInWhiteList reads it lazily from preferences, and resetState
     * nulls it so the next check rereads the stored set.
     */
    public Set<String> tagWhitelist = null;
    /**
     * Controls log level only: a MAC's first whitelist check logs at info, and later checks log at
     * verbose until logout clears the set.
     */
    public final Set<String> loggedMacs = new HashSet<>(); // mac addresses that have been logged for isInWhitelist in this session.
    /**
     * Emits one event per accepted registration, from registerTags or storeRegisterTagConnection;
     * a PublishSubject delivers only to observers already subscribed.
     */
    public final PublishSubject<RegisterTagConnection> registerConnectionSubject = PublishSubject.create();
    /**
     * Last elapsed value written into the shouldDelayConnection debug line; it is shared by all
     * tags and only rewritten when the new value differs by more than ten seconds.
     */
    public long lastElapsedDelay = 0;

    /**
     * Entries are never removed per tag; they are overwritten when the delay clock restarts and
     * dropped only by clearLastSeenTimes.
     */
    public final Map<String, Long> lastSeenTimes = new HashMap<>(); // tag mac -> last seen elapsed time

    public TagStatusManager(CoreEnv env, TagDb tagDb, VehicleDb vehicleDb) {
        this.env = env;
        this.tagDb = tagDb;
        this.vehicleDb = vehicleDb;

        // This only reports a configuration problem; with an empty whitelist, isInWhiteList
        // returns false for every MAC.
        if (isWhiteListEnabled() && getTagWhitelist().isEmpty()){
            CLog.w(TAG, "Whitelist is enabled but empty", null);
        }

        this.env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                // Positive ids are ignored, so switching between logged-in users does not reset
                // anything; only a zero or negative id does.
                boolean isLoggedOut = (userId <= 0);
                if (!isLoggedOut) {
                    return;
                }

                // afterwards, user id is invalid and we must reset
                resetState();
            }
        });
    }

    /**
     * The in-memory fields are cleared under the lock; clearConnectedTag takes the lock itself,
     * and the database clears run outside it.
     */
    private void resetState() {
        synchronized (this) {
            loggedMacs.clear();
            tagWhitelist = null;
        }
        clearConnectedTag();
        tagDb.clearDatabase();
        vehicleDb.clearVehicles();
    }

    public synchronized static void setInstance(TagStatusManager instance) {
        TagStatusManager.instance = instance;
    }

    /**
     * Wraps the context in a new DefaultCoreEnv on every call, but that env is used only if no
     * instance exists yet.
     */
    public static synchronized TagStatusManager get(Context context) {
        return get(new DefaultCoreEnv(context));
    }

    /**
     * The env argument matters only on the first call; later calls return the existing instance
     * whatever env is passed.
     */
    public static synchronized TagStatusManager get(CoreEnv env) {
        if (instance == null) {
            setInstance(new TagStatusManager(env, TagDb.get(env.getContext()), VehicleDb.get(env.getContext())));
        }

        return instance;
    }

    /**
     * Returns the first entry of missingLogChunks from the stored server response. It returns null
     * when no response is stored or the list is null or empty.
     */
    public LogChunkDesc getNextMissingChunk(String macAddress) {
        LogChunkDesc result = null;

        TagConnectionResponse response = tagDb.loadServerResponse(macAddress);
        if (response == null) {
            CLog.di(TAG, "getNextMissingChunk", "no existing server response", null);
        } else {
            if (response.missingLogChunks == null || response.missingLogChunks.size() == 0) {
                CLog.di(TAG, "getNextMissingChunk", "no missing chunks", null);
            } else {
                result = response.missingLogChunks.get(0);
                CLog.di(TAG, "getNextMissingChunk", "found missing chunk", null);
                CLog.v(TAG, "getNextMissingChunk: next chunk " + result);
            }
        }

        return result;
    }

    /**
     * uploads registration info for the pending tag connections.
     *
     * @return true if some requests neither succeeded nor were rejected; false if there was no work
     */
    public boolean registerTags() {
        // A null list means there is no work. An empty list skips the loop, logs "registerTags
        // empty" and returns false, because 0 < 0 is false.
        final List<String> tagMacAddresses = tagDb.getPendingRegisterTagConnections();
        if (tagMacAddresses == null) {
            CLog.v(TAG, "registerTags: no work");
            return false;
        }

        final int total = tagMacAddresses.size();
        int numSuccess = 0;
        int numError = 0;
        // Holds only the last request's HTTP code; it is used just for the summary log line.
        int httpCode = 0;

        for (String tagMacAddress : tagMacAddresses) {
            CLog.v(TAG, "registerTags: " + tagMacAddress);
            TagConnectionRequest request = tagDb.loadServerRequest(tagMacAddress);
            AppServerTask<TagConnectionRequest, TagConnectionResponse>
                    task = new AppServerTagConnectionTask(env, request);
            NetworkResultStatus res = task.makeRequest();

            httpCode = task.getCode();

            // A success saves the response and notifies subscribers. A 4xx code drops the stored
            // server state for that MAC. Any other outcome leaves the entry untouched, so it is
            // still counted as pending.
            if (res == NetworkResultStatus.SUCCESS) {
                TagConnectionResponse response = task.getResponse();
                tagDb.saveServerResponse(tagMacAddress, true, response);
                registerConnectionSubject.onNext(new RegisterTagConnection(request, response));
                numSuccess++;
            } else if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(TAG, "registerTags: server rejected request " + tagMacAddress, null);
                tagDb.clearServerState(tagMacAddress);
                numError++;
            } else {
                CLog.d(TAG, "registerTags " + tagMacAddress + " error=" + res);
            }
        }

        if (total > 0) {
            CLog.i(TAG, null, "registerTags " + numSuccess + "/" + numError + "/" + total + " " + httpCode, null);
        } else {
            CLog.v(TAG, "registerTags empty");
        }

        // Example: with three pending MACs, one success, one 409 and one timeout, 1 + 1 < 3, so
        // this returns true.
        return numSuccess + numError < total;
    }

    public TagConnectionResponse loadServerResponse(String macAddress) {
        TagConnectionResponse response = tagDb.loadServerResponse(macAddress);
        CLog.v(TAG, "loadServerResponse " + response);
        return response;
    }

    /**
     * for the given macAddress, calls the server and checks whether the received tag id is listed
     * in the current config.
     *
     * @return false only if the received company id is not in the configured list; true otherwise,
     * including when the request fails or the network is not available
     */
    public boolean queryIfConnectable(String macAddress) {
        // Without a network no request is made and the answer is true, so a tag is never refused
        // offline.
        boolean networkAvailable = env.getConnectionManager().isNetworkAvailable();
        if (!networkAvailable) {
            // no network: connect optimistically
            return true;
        }

        AppServerTask<Void,TagCompanyIdResponse>
                task = new AppServerGetTagCompanyIdTask(env, macAddress);
        final NetworkResultStatus res = task.makeRequest();
        if (res == NetworkResultStatus.SUCCESS) {
            TagCompanyIdResponse response = task.getResponse();
            short received = response.tagCompanyId;
            CLog.d(TAG, "queryIfConnectable received=" + received + " mac=" + macAddress);
            // The received id is stored before matching, so isOkToConnect and canResumeConnection
            // later see the same value without a new request.
            tagDb.setCompanyId(macAddress, received);
            List<Short> tagCompanyIds = env.getConfiguration().getTagCompanyIds();
            // When no company id list is configured, a successful answer falls through to the
            // final return true.
            if (tagCompanyIds != null) {
                for (Short expected : tagCompanyIds) {
                    // The short is compared numerically with the unboxed Short, so equal values
                    // match.
                    if (received == expected) {
                        CLog.i(TAG, null, "queryIfConnectable match=" + received, null);
                        return true;
                    }
                }

                CLog.i(TAG, null, "queryIfConnectable: no match, companyId=" + received + " mac=" + macAddress, null);
                String message = "Not connecting to tag " + macAddress + " (" + received + "), not in " + tagCompanyIds.toString();
                DebugUtils.toast(env.getContext(), TAG, message, false);
                return false;
            }
        } else {
            // On failure, a stored id of zero or more is kept, so an earlier server answer still
            // governs isOkToConnect.
            int companyId = tagDb.getCompanyId(macAddress);
            if (companyId < 0) {
                CLog.w(TAG, "queryIfConnectable returnCode=" + task.getCode() + " mac=" + macAddress, null);
                tagDb.setCompanyId(macAddress, (short)0); // set to 0 to allow connection if no negative response
            }
        }


        // no company id list configured or request failed: connect anyway
        return true;
    }

    /**
     * Returns the cache as it is, without loadSummary; it can be null before the first load even
     * if the database holds a connected tag.
     */
    public synchronized TagStatusSummary getConnectedTag() {
        return connectedTagSummary;
    }

    /**
     * Loads from the database on first use, then answers from the cache.
     */
    public synchronized String getConnectedTagMacAddress() {
        loadSummary();

        return(connectedTagSummary != null ? connectedTagSummary.tagMacAddress : null);
    }

    /**
     * Reads the database directly on every call and bypasses the cached connectedTagSummary.
     */
    public TagSummary getConnectedTagSummary() {
        TagSummary connectedTagSummary = tagDb.getConnectedTag();
        return connectedTagSummary;
    }

    public synchronized TagStatus getTagStatus() {
        return tagStatus;
    }

    public TagSummary getTagSummary(String macAddress) {
        return tagDb.getTagSummary(macAddress);
    }

    public List<TagSummary> getTagSummaryList() {
        return tagDb.getTagSummaryList();
    }

    /**
     * Reads preferences on every call and never touches the tagWhitelist cache; an empty set is
     * returned when nothing is stored.
     */
    public synchronized Set<String> getTagWhitelist() {
        return Sp.get().getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
    }

    public synchronized boolean isConnected() {
        loadSummary();

        return(connectedTagSummary != null);
    }

    /**
     * Comparison is case-insensitive because both this argument and the stored entries are
     * lowercased with Locale.US. For example, "AA:BB" matches a stored "aa:bb". A null MAC throws.
     */
    public synchronized boolean isInWhiteList(String tagMacAddress) {
        if (tagMacAddress == null) {
            throw new CmtRuntimeException("isInWhiteList: tagMacAddress cannot be null");
        }

        if (tagWhitelist == null) {
            tagWhitelist = env.getSp().getStringSet(TAG_WHITELIST_KEY, new HashSet<String>());
        }

        String lcMacAddress = tagMacAddress.toLowerCase(Locale.US);

        boolean log = !loggedMacs.contains(lcMacAddress);
        // The MAC is marked as logged before the empty-whitelist check, so with an empty whitelist
        // no info line is ever written for it.
        if (log) {
            loggedMacs.add(lcMacAddress);
        }

        if (tagWhitelist.isEmpty()) {
            return false;
        }

        boolean result = tagWhitelist.contains(lcMacAddress);

        if (log) {
            CLog.i(TAG, null, "isInWhiteList " + result + " mac=" + lcMacAddress, null);
        } else {
            CLog.v(TAG, "isInWhiteList " + result + " mac=" + lcMacAddress);
        }

        return result;
    }

    public synchronized boolean isWhiteListEnabled() {
        return env.getSp().getBoolean(IS_TAG_WHITELIST_ENABLED_KEY, false);
    }

    /**
     * Runs once per instance. If the database has no connected tag, connectedTagSummary stays
     * null, and it does not look again later.
     */
    private synchronized void loadSummary() {
        if (summaryLoaded) {
            return;
        }

        summaryLoaded = true;

        TagSummary summary = tagDb.getConnectedTag();
        if (summary != null) {
            connectedTagSummary = new TagStatusSummary(summary);
        }
    }

    /**
     * Decides whether a connection to the scanned tag should be delayed, based on the vehicle's
     * connection status, the configured delays and the device state.
     *
     * @return 0 to connect now, 1 to delay the connection, -1 to not connect
     */
    public int shouldDelayConnection(String tagMacAddress, int tagCompanyId) {
        final long delayResetMillis = env.getInternalConfiguration().getTagConnectionDelayResetMillis();

        Vehicle vehicle = vehicleDb.getVehicle(tagMacAddress);
        VehicleConnectionStatus status = getConnectionStatus(vehicle);
        long delayMillis;
        // Vehicles outside their recording window get -1, meaning never connect. Unknown vehicles,
        // primary drivers and secondary drivers each get their own configured delay.
        switch (status) {
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                delayMillis = -1;
                break;
            case PRIMARY_DRIVER:
                delayMillis = env.getInternalConfiguration().getTagConnectionDelayPrimaryDriver();
                break;
            case UNKNOWN_VEHICLE:
                delayMillis = env.getInternalConfiguration().getTagConnectionDelayNotOnPolicy();
                break;
            case SECONDARY_DRIVER:
            default:
                delayMillis = env.getInternalConfiguration().getTagConnectionDelaySecondaryDriver();
                break;
        }

        StringBuilder debug = new StringBuilder();
        debug.append(tagMacAddress).append(" ").append(status);
        debug.append(" shortVehicleId=").append(vehicle != null ? vehicle.shortVehicleId : "-1").append(" ");

        // Device checks run only for a non-negative delay, so -1 stays -1.
        if (delayMillis >= 0) {
            BatteryMonitor bm = BatteryMonitor.get(env.getContext());
            boolean batteryOk = bm.checkBatteryOk(true);
            boolean locationOk = PermissionUtils.isLocationEnabled(env.getContext());
            boolean standby = StandbyModeManager.get(env.getContext()).isInStandby();
            boolean powersave = BatteryOptimizationUtils.isInPowerSave(env.getContext());

            if (!batteryOk || !locationOk || standby || powersave) {
                // Any problem raises the delay to at least the low-battery delay. For example, a
                // primary-driver delay of 0 with location off and a low-battery delay of 60000
                // gives 60000.
                delayMillis = Math.max(env.getInternalConfiguration().getTagConnectionDelayLowBatteryOrNoLocation(), delayMillis);
            }

            debug.append("issues=[");
            if (!batteryOk) {
                debug.append(" BATTERY ");
            }
            if (!locationOk) {
                debug.append(" LOCATION ");
            }
            if (standby) {
                debug.append(" STANDBY ");
            }
            if (powersave) {
                debug.append(" POWERSAVE ");
            }
            debug.append("] ");
        }

        TagScanTuple tuple = new TagScanTuple(tagMacAddress, delayMillis, tagCompanyId);
        Type type = new TypeToken<TagScanTuple>(){}.getType();
        String json = GsonHelper.getGson().toJson(tuple, type);
        // Every decision is pushed to the filter engine as a tag_scan entry before the result is
        // computed. A push failure is rethrown unchecked, so the caller gets an exception instead
        // of a result.
        try {
            env.getFilterEngine().pushJSONListEntry("tag_scan", json);
        } catch (Exception e) {
            String s = "exception thrown when trying to push tag_scan json entry to filterengine: " + e.getMessage();
            CLog.e(TAG, s, e);
            throw new RuntimeException(s, e);
        }

        CLog.v(TAG, "shouldDelayConnection " + json);

        int result;
        if (delayMillis == 0) {
            result = 0;
        } else if (delayMillis > 0) {
            long now = Clock.elapsedRealtime();
            // An unseen tag uses 0, so the elapsed time equals the current elapsed realtime; that
            // usually exceeds the reset interval and starts a fresh clock.
            long lastSeenTime = 0;
            if (lastSeenTimes.containsKey(tagMacAddress)) {
                lastSeenTime = lastSeenTimes.get(tagMacAddress);
            } else {
                CLog.v(TAG, "shouldDelayConnection: lastSeenTime not found");
            }

            long elapsedSinceDiscoveryMillis = now - lastSeenTime;
            CLog.v(TAG, "shouldDelayConnection: now=" + now + " lastSeenTime=" + lastSeenTime + " elapsed=" + elapsedSinceDiscoveryMillis + " delayResetTime=" + delayResetMillis + " delay=" + delayMillis);
            // The reset test comes before the delay test, so a release needs delayMillis to be no
            // larger than delayResetMillis. Example with a reset of 600000 and a delay of 30000:
            // first seen at 1000000, the time is stored and the result is 1. At 1010000 the
            // elapsed time is 10000, still delayed. At 1040000 it is 40000, so the result is 0.
            if (elapsedSinceDiscoveryMillis > delayResetMillis) {
                // defer connection, resetting the clock
                CLog.v(TAG, "shouldDelayConnection: set lastSeenTime=" + now + " for " + tagMacAddress);
                lastSeenTimes.put(tagMacAddress, now);
                result = 1;
                debug.append("SettingLastSeenTime ");
            } else if (elapsedSinceDiscoveryMillis < delayMillis) {
                // defer connection
                result = 1;
                debug.append("ContinuingDelay ");

            } else {
                // release connection
                CLog.v(TAG, "shouldDelayConnection: time to connect " + elapsedSinceDiscoveryMillis + ">=" + delayMillis);
                debug.append("FinishedDelay ");
                result = 0;
            }

            // This limits debug noise: the elapsed value is appended only when it has moved more
            // than ten seconds from the last printed value.
            if (Math.abs(elapsedSinceDiscoveryMillis - lastElapsedDelay) > TimeUnit.SECONDS.toMillis(10)) {
                lastElapsedDelay = elapsedSinceDiscoveryMillis;
                debug.append("elapsed=").append(elapsedSinceDiscoveryMillis).append(" ");
            }

        } else {
            result = -1;
            CLog.v(TAG, "shouldDelayConnection: not connecting");
        }

        CLog.di(TAG, "shouldDelayConnection", debug.toString() + "delay=" + delayMillis, null);

        return result;
    }

    public void storeRegisterRequest(TagConnectionRequest request) {
        CLog.v(TAG, "setRegisterTagConnectionRequest");
        tagDb.saveServerRequest(request);
    }

    public void storeLogChunkDesc(String tagMacAddress, LogChunkDesc chunk) {
        tagDb.recordPulledMissingChunk(tagMacAddress, chunk);
    }

    public void storeRegisterTagConnection(String tagMacAddress, RegisterTagConnection connection) {
        tagDb.saveServerResponse(tagMacAddress, true, connection.response);
        registerConnectionSubject.onNext(connection);
    }

    public void setCompanyId(String tagMacAddress, short companyId) {
        CLog.v(TAG, "setCompanyId " + tagMacAddress + " companyId=" + companyId);
        tagDb.setCompanyId(tagMacAddress, companyId);
    }

    /**
     * Resuming is allowed when the saved company id matches the configured list, or else when the
     * tag's vehicle is current and the user is its primary or secondary driver.
     */
    public boolean canResumeConnection(String tagMacAddress) {
        int savedCompanyId = tagDb.getCompanyId(tagMacAddress);
        List<Short> tagCompanyIds = env.getConfiguration().getTagCompanyIds();
        if (tagCompanyIds != null) {
            for (Short expected : tagCompanyIds) {
                if (savedCompanyId == expected) {
                    CLog.di(TAG, "canResumeConnection", "mac= " + tagMacAddress + " companyId=" + savedCompanyId, null);
                    return true;
                }
            }
        }

        VehicleConnectionStatus status = getConnectionStatus(vehicleDb.getVehicle(tagMacAddress));
        switch (status) {
            case PRIMARY_DRIVER:
            case SECONDARY_DRIVER:
                return true;
            default:
                CLog.di(TAG, "canResumeConnection", "status=" + status, null);
                return false;
        }
    }

    public boolean isOkToConnect(String tagMacAddress) {
        int savedCompanyId = tagDb.getCompanyId(tagMacAddress);
        // Ids -1 and 0 are accepted outright. A failed query in queryIfConnectable turns -1 into
        // 0, so unresolved tags stay connectable.
        if (savedCompanyId == -1 || savedCompanyId == 0) {
            CLog.v(TAG, "isOkToConnect " + tagMacAddress + " companyId=" + savedCompanyId);
            return true;
        }

        // A null list accepts any id. A configured list rejects every id not in it, including ids
        // a server returned earlier.
        List<Short> tagCompanyIds = env.getConfiguration().getTagCompanyIds();
        if (tagCompanyIds != null) {
            for (Short expected : tagCompanyIds) {
                if (savedCompanyId == expected) {
                    CLog.d(TAG, "isOkToConnect match=" + savedCompanyId);
                    return true;
                }
            }
        } else {
            // accept when no company id list is configured
            return true;
        }

        CLog.d(TAG, "isOkToConnect: no match, " + savedCompanyId + " mac=" + tagMacAddress);
        return false;
    }

    private VehicleConnectionStatus getTagConnectionStatus(String tagMacAddress) {
        return getConnectionStatus(vehicleDb.getVehicle(tagMacAddress));
    }

    /**
     * A missing vehicle gives UNKNOWN_VEHICLE. Otherwise the start date is checked before the
     * expiration date against the current wall clock, and only a vehicle within its window is
     * sorted by comparing its primary driver id with the current user id.
     */
    private VehicleConnectionStatus getConnectionStatus(Vehicle vehicle) {
        VehicleConnectionStatus status;
        if (vehicle == null){
            status = VehicleConnectionStatus.UNKNOWN_VEHICLE;

        } else {
            Date now = new Date();
            if (vehicle.startRecordingDate != null && now.getTime() < vehicle.startRecordingDate.getTime()) {
                status = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && now.getTime() > vehicle.expirationDate.getTime()) {
                status = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else {
                if (vehicle.primaryDriverShortUserId == env.getUserManager().getUserID()) {
                    status = VehicleConnectionStatus.PRIMARY_DRIVER;
                } else {
                    status = VehicleConnectionStatus.SECONDARY_DRIVER;
                }
            }

        }
        return status;
    }

    /**
     * Clears memory under the lock and then the database. summaryLoaded stays true, so the next
     * loadSummary will not reload.
     */
    public void clearConnectedTag() {
        synchronized (this) {
            connectedTagSummary = null;
            tagStatus = null;
        }
        tagDb.clearConnectedTags();
        CLog.v(TAG, "clearConnectedTag ");
    }

    /**
     * Replaces both cached fields together under the lock, so readers never see a summary from one
     * status and a tagStatus from another; it then records the connection with the current Clock
     * time.
     */
    public void setTagStatus(TagStatus tagStatus) {
        synchronized (this) {
            this.connectedTagSummary = new TagStatusSummary(tagStatus);
            this.tagStatus = tagStatus;
        }
        tagDb.recordTagConnection(tagStatus, Clock.now());
    }

    /**
     * After this call, the next shouldDelayConnection call for each tag starts a new delay.
     */
    public void clearLastSeenTimes() {
        lastSeenTimes.clear();
    }

    public void forgetTag(String macAddress) {
        tagDb.clearTagInstructions(macAddress);
    }

    /**
     * Each observer gets events on the given scheduler, starting from the moment it subscribes.
     */
    public void subscribeToRegisterTagConnections(Observer<RegisterTagConnection> observer, Scheduler scheduler) {
        registerConnectionSubject.observeOn(scheduler).subscribe(observer);
    }

    /**
     * Entries are lowercased before storing, which lets isInWhiteList's lowercase lookup match.
     * The set is saved even while the whitelist is disabled, and the cache is updated at the same
     * time so no reread is needed.
     */
    public synchronized void setTagWhitelist(Set<String> whitelist) {
        if (whitelist == null) {
            throw new CmtRuntimeException("setTagWhitelist: whitelist cannot be null");
        }

        Set<String> toSet = new HashSet<>();
        for(String mac : whitelist) {
            toSet.add(mac.toLowerCase(Locale.US));
        }

        // A set equal to the stored one, after lowercasing, skips both the log line and the
        // preference write.
        if (toSet.equals(getTagWhitelist())) {
            CLog.v(TAG, "setTagWhitelist: no change");
            return;
        }

        boolean isEnabled = isWhiteListEnabled();
        CLog.i(TAG, null, "setTagWhitelist " + toSet + " isEnabled=" + isEnabled, null);

        tagWhitelist = toSet;

        Sp.get().edit().putStringSet(TAG_WHITELIST_KEY, tagWhitelist).apply();
    }

    /**
     * The flag is written only when it changes; setting the same value again only logs at verbose.
     */
    public synchronized void setWhiteListEnabled(boolean isEnabled) {
        boolean wasEnabled = isWhiteListEnabled();

        if (wasEnabled == isEnabled) {
            CLog.v(TAG, "setWhiteListEnabled already " + isEnabled);
            return;
        }

        CLog.i(TAG, null, "setWhiteListEnabled: change " + wasEnabled + "->" + isEnabled, null);
        env.getSp().edit().putBoolean(IS_TAG_WHITELIST_ENABLED_KEY, isEnabled).apply();
    }
}
