/*
 * Samples the phone's screen and lock state, call state, audio route and volume, and dock state.
 * Each is recorded only when it differs from the last recorded value, or when forceNextRecord is
 * set. UI and dock states are written through TupleWriter, while audio and call states are
 * serialized with Gson and pushed to the filter engine as list entries.
 * AppConfiguration.phoneTelematicsLoggingEnabled gates the writing, but the remembered last value
 * is updated either way. reset clears the remembered UI, call and audio states, so the next
 * recordAllStates writes them again.
 */
package com.talvario.sdk;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import app.text.TextHelper;

import com.talvario.sdk.tuple.AudioTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.TelephoneTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DistractionMonitor {
    private static final String TAG = "DistractionMonitor";

    public final TelephonyManager telephonyManager;
    public final AudioManager audioManager;
    public final KeyguardManager keyguardManager;
    public final Context appContext;
    public final PowerStateMonitor screenMonitor;

    // last recorded states; a state is recorded again only when it changes,
    // unless forceNextRecord is set

    public DockedStateTuple lastDockedState = null;
    public UITuple.UIEvent lastUiEvent = null;
    public TelephoneTuple.TelephoneEvent lastTelephoneEvent = null;
    public AudioTuple lastAudioTuple = null;

    /**
     * Assigned only in reset within this class. While it is true, every record method writes
     * whether or not the state changed.
     */
    public boolean forceNextRecord = false;
    public static DistractionMonitor instance;

    public DistractionMonitor(Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        screenMonitor = new PowerStateMonitor(context);
        appContext = context.getApplicationContext();
    }

    /**
     * The application context is passed so the singleton holds no shorter-lived context. Later
     * calls ignore their argument.
     */
    public synchronized static DistractionMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DistractionMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private void recordDockedState() {
        boolean isDocked = false;
        boolean isCarDocked = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // With a null receiver, this returns the last sticky dock broadcast without registering
        // anything. No sticky intent counts as undocked.
        Intent dockStatus = appContext.registerReceiver(null, ifilter);
        int dockState = dockStatus == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED : dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        if (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED) {
            isDocked = true;
        }
        if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
            isCarDocked = true;
        }

        DockedStateTuple dockedState = new DockedStateTuple(isDocked, isCarDocked);
        // DockedStateTuple.equals decides whether the state changed. On the first call
        // lastDockedState is null, and equals(null) is false, so the state is written.
        if (forceNextRecord || !dockedState.equals(lastDockedState)) {
            if (AppConfiguration.phoneTelematicsLoggingEnabled) {
                TupleWriter.writeDockedStateTuple(dockedState);
                CLog.v(TAG, "dockedState " + dockedState);
            }
            lastDockedState = dockedState;
        }
    }

    public void recordAudioState() {
        final boolean WIRED_HEADSET = audioManager.isWiredHeadsetOn();
        final boolean SPEAKER_PHONE = audioManager.isSpeakerphoneOn();
        final boolean BLUETOOTH_A2DP = audioManager.isBluetoothA2dpOn();
        final boolean BLUETOOTH_HEADSET;
        BluetoothAdapter btAdapter = TagUtils.getAdapter(appContext);
        int profile = BluetoothProfile.HEADSET;
        // A headset profile that is connecting, connected or disconnecting counts as connected.
        // Only a missing adapter or STATE_DISCONNECTED gives false.
        if ((btAdapter == null) || (btAdapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_DISCONNECTED)) {
            BLUETOOTH_HEADSET = false;
        } else {
            BLUETOOTH_HEADSET = true;
        }
        final int STREAM_VOICE_CALL_VOLUME = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        final boolean MUSIC_IS_ACTIVE = audioManager.isMusicActive();
        // When no music is playing, the voice-call volume fills the music volume field; for
        // example, music off with call volume 5 records 5.
        final int STREAM_MUSIC_VOLUME = MUSIC_IS_ACTIVE
                ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                : STREAM_VOICE_CALL_VOLUME;
        // The route is chosen in this order: wired headset, speakerphone, A2DP, Bluetooth headset,
        // then DEFAULT. With both a wired headset and A2DP on, HEADPHONES wins.
        AudioTuple.AudioRoute route = AudioTuple.AudioRoute.DEFAULT;
        if (WIRED_HEADSET) {
            route = AudioTuple.AudioRoute.HEADPHONES;
        } else if (SPEAKER_PHONE) {
            route = AudioTuple.AudioRoute.SPEAKERPHONE;
        } else if (BLUETOOTH_A2DP) {
            route = AudioTuple.AudioRoute.BLUETOOTHA_2DP;
        } else if (BLUETOOTH_HEADSET) {
            route = AudioTuple.AudioRoute.BLUETOOTH_HEADSET;
        }
        AudioTuple audioState =
                new AudioTuple(route, STREAM_MUSIC_VOLUME, MUSIC_IS_ACTIVE);
        if (forceNextRecord || !audioState.equals(lastAudioTuple)) {
            // The state is remembered before the push, so if the push fails, the same state is not
            // retried unless a record is forced.
            lastAudioTuple = audioState;
            final Gson gson = GsonHelper.getGson();
            final Type type = new TypeToken<AudioTuple>() {
            }.getType();
            String tupleJson = gson.toJson(audioState, type);
            if (AppConfiguration.phoneTelematicsLoggingEnabled) {
                try {
                    Fe.get(appContext).pushJSONListEntry("audio_state", tupleJson);
                } catch (Exception ex) {
                    // The wrapped failure is thrown and reaches the caller. When called from
                    // recordAllStates, it skips the docked-state recording.
                    throw TextHelper.logAndWrapFailure(ex,
                    TextHelper.newBuilderFrom(
                    "exception thrown when trying to push audio_state json entry to filterengine: "),
                    TAG, ex);
                }
                TextHelper.logVerboseObject("audio_state ", audioState, TAG);
            }
        }
    }

    public void recordUiState() {
        UITuple.UIEvent uiEvent = null;
        boolean locked = keyguardManager.isKeyguardLocked();
        boolean screenOn = screenMonitor.isScreenOn();
        CLog.v(TAG, "recordScreenChange locked=" + locked + " screenOn=" + screenOn);
        if (screenOn) {
            if (locked) {
                uiEvent = UITuple.UIEvent.SCREEN_ON_LOCKED;
            } else {
                uiEvent = UITuple.UIEvent.SCREEN_ON_UNLOCKED;
            }
        } else {
            if (locked) {
                uiEvent = UITuple.UIEvent.SCREEN_OFF_LOCKED;
            } else {
                uiEvent = UITuple.UIEvent.SCREEN_OFF_UNLOCKED;
            }
        }
        // UIEvent values are compared by identity, and a null lastUiEvent always counts as a
        // change.
        if (forceNextRecord || lastUiEvent != uiEvent) {
            if (AppConfiguration.phoneTelematicsLoggingEnabled) {
                TupleWriter.writeUiTuple(new UITuple(uiEvent));
                CLog.v(TAG, "ui " + uiEvent);
            }
            lastUiEvent = uiEvent;
        }
    }

    public void recordCallState() {
        // Any call state other than the three known ones is recorded as CALL_STATE_UNAVAILABLE.
        TelephoneTuple.TelephoneEvent telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_UNAVAILABLE;
        int state = telephonyManager.getCallState();
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_RINGING;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_OFFHOOK;
                break;
        }
        // As with audio, the event is remembered before the push, and a push failure is rethrown
        // to the caller.
        if (forceNextRecord || telephoneEvent != lastTelephoneEvent) {
            lastTelephoneEvent = telephoneEvent;
            TelephoneTuple telephoneState = new TelephoneTuple(telephoneEvent);
            final Gson gson = GsonHelper.getGson();
            final Type type = new TypeToken<TelephoneTuple>() {}.getType();
            String tupleJson = gson.toJson(telephoneState, type);
            if (AppConfiguration.phoneTelematicsLoggingEnabled) {
                try {
                    Fe.get(appContext).pushJSONListEntry("call_state", tupleJson);
                } catch (Exception ex) {
                    throw TextHelper.logAndWrapFailure(ex,
                        TextHelper.newBuilderFrom(
                            "exception thrown when trying to push call_state json entry to filterengine: "),
                        TAG, ex);
                }
                TextHelper.logVerboseObject("call_state ", telephoneState, TAG);
            }
        }
    }

    /**
     * Clears the UI, call and audio memories so each one is written on its next record call.
     * forceNextRecord follows the redundant-events setting.
     */
    public void reset(boolean recordEverything) {
        lastUiEvent = null;
        lastTelephoneEvent = null;
        lastAudioTuple = null;
        forceNextRecord = InternalConfiguration.get(appContext).isLoggingRedundantDistractionEvents();
    }

    public void recordAllStates() {
        recordUiState();
        recordCallState();
        // Audio is sampled only when the recording level is above 0. A rethrown call or audio push
        // failure stops the states that come after it in this order.
        if (InternalConfiguration.get(appContext).getAudioStateRecordingLevel() > 0) {
            recordAudioState();
        }
        recordDockedState();
    }
}
