package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.secrets.SessionSource;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.Sp;

import java.util.List;

/**
 * CoreEnv backed by the process-wide singletons of the SDK.
 */
public class DefaultCoreEnv implements CoreEnv {
    public final Context context;

    public DefaultCoreEnv(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Configuration getConfiguration() {
        return AppConfiguration.getConfiguration(context);
    }

    @Override
    public InternalConfiguration getInternalConfiguration() {
        return InternalConfiguration.get(context);
    }

    @Override
    public UserManager getUserManager() {
        return UserManager.get(context);
    }

    @Override
    public SessionSource getSecretsProvider() {
        return getUserManager().getSecretsProvider();
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    @Override
    public SharedPreferences getSp() {
        return Sp.get(context);
    }

    @Override
    public SharedPreferences getPersistedSp() {
        return Sp.getPersisted(context);
    }

    @Override
    public SharedPreferences getPersistentSp() {
        return Sp.getPersisted(context);
    }

    @Override
    public DeviceEventsManager getEventsManager() {
        return DeviceEventsManager.getInstance(context);
    }

    @Override
    public FilterEngineIF getFilterEngine() {
        return Fe.get(context);
    }

    @Override
    public Fe getFilterEngineWrapper() {
        return Fe.getWrapper(context);
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return ConnectionManager.get(context);
    }

    @Override
    public CircuitBreaker getCircuitBreaker() {
        return CircuitBreaker.get(getInternalConfiguration());
    }

    @Override
    public List<NonStartReasons> getNonStartReasons() {
        return NonStartManager.get(this).getNonStartReasons();
    }

    @Override
    public boolean isTripRecordingEnabled() {
        return NonStartManager.get(this).isTripRecordingEnabled();
    }
}
