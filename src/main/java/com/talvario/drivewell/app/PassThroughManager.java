package com.talvario.drivewell.app;

import com.google.gson.Gson;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.util.GsonHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed app-server calls: each response class is registered with its endpoint path; results are
 * parsed with gson and delivered on the main thread.
 */
public class PassThroughManager {
    public static final String TAG = "PassThroughManager";

    public static PassThroughManager mManager = new PassThroughManager();

    /**
     * An endpoint path and the class its response parses into.
     */
    public static class EndpointConfiguration {
        public final String path;
        public final Class responseClass;

        public EndpointConfiguration(String path, Class responseClass) {
            this.path = path;
            this.responseClass = responseClass;
        }
    }

    /**
     * Endpoints known without registration.
     */
    public enum EndpointSpec {
        STREAKS("/mobile/v3/get_streaks", GetStreaksResponse.class),
        TRENDS("/mobile/v3/get_score_history", GetScoreHistoryResponse.class);

        public final EndpointConfiguration configuration;

        EndpointSpec(String path, Class responseClass) {
            configuration = new EndpointConfiguration(path, responseClass);
        }
    }

    public final Gson mGson = GsonHelper.getGson();
    public final Map<Class, EndpointConfiguration> mEndpoints = new ConcurrentHashMap<>();

    public PassThroughManager() {
        for (EndpointSpec spec : EndpointSpec.values()) {
            registerEndpoint(spec.configuration);
        }
    }

    public PassThruRequester getPassThruRequester() {
        return PassThruRequester.get(DwApplication.sInstance);
    }

    public void registerEndpoint(EndpointConfiguration configuration) {
        mEndpoints.put(configuration.responseClass, configuration);
    }

    public <T> void requestAppServerData(EndpointSpec spec, Observer<T> observer) {
        call(PassThruRequester.REQUEST_METHOD.GET, spec.configuration, null, null, null, observer);
    }

    public <T> void requestAppServerData(Class<T> responseClass, Observer<T> observer) {
        call(PassThruRequester.REQUEST_METHOD.GET, endpointFor(responseClass), null, null, null, observer);
    }

    public <T> void postAppServerData(Class<T> responseClass, Object request, Map<String, String> headers,
                                      Map<String, String> params, Observer<T> observer) {
        call(PassThruRequester.REQUEST_METHOD.POST, endpointFor(responseClass), mGson.toJson(request), headers, params, observer);
    }

    private EndpointConfiguration endpointFor(Class responseClass) {
        EndpointConfiguration configuration = mEndpoints.get(responseClass);
        if (configuration == null) {
            throw new IllegalStateException("no endpoint registered for " + responseClass.getSimpleName());
        }
        return configuration;
    }

    @SuppressWarnings("unchecked")
    private <T> void call(final PassThruRequester.REQUEST_METHOD method, final EndpointConfiguration configuration,
                          final String body, final Map<String, String> headers, final Map<String, String> params,
                          Observer<T> observer) {
        // tryOnError: a request interrupted because its observer was disposed reports nowhere
        Observable.<T>create(emitter -> {
            try {
                PassThruRequester.SynchronousResponse response = getPassThruRequester()
                        .synchronousRequest(method, configuration.path, headers, params, body);
                if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
                    throw new IOException(method + " " + configuration.path + " failed code=" + (response == null ? -1 : response.httpCode));
                }
                CLog.v(TAG, method + " " + configuration.path + " ok");
                emitter.onNext((T) mGson.fromJson(response.response, configuration.responseClass));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
