package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.secrets.SessionSource;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * The SDK's environment: context, settings and the shared singletons its components use.
 */
public interface CoreEnv {
    Context getContext();

    Configuration getConfiguration();

    InternalConfiguration getInternalConfiguration();

    UserManager getUserManager();

    SessionSource getSecretsProvider();

    LocalBroadcastManager getLocalBroadcastManager();

    SharedPreferences getSp();

    SharedPreferences getPersistedSp();

    SharedPreferences getPersistentSp();

    DeviceEventsManager getEventsManager();

    FilterEngineIF getFilterEngine();

    Fe getFilterEngineWrapper();

    ConnectionManager getConnectionManager();

    CircuitBreaker getCircuitBreaker();

    List<NonStartReasons> getNonStartReasons();

    boolean isTripRecordingEnabled();
}
