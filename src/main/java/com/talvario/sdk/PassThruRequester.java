/*
 * Builds authenticated HTTP requests against a configured endpoint and runs them through one
 * process-wide OkHttp client with a disk cache. Results come back as RxJava observables, Observer
 * callbacks or a blocking call. CmtRequestBuilder turns a path, a query map and a header map into
 * an OkHttp Request carrying the X-Cmt headers. Both performRequest and synchronousRequest first
 * try a cache-only GET, then make a network call, and compare the two bodies. The post and typed
 * get methods chain these calls on the io scheduler and hand each body to an observer that parses
 * it with Gson and maps failures to AppServerResponseException. Calls that get any response
 * publish a NetworkRequestEvent on requestEvents, and performRequest checks the CircuitBreaker
 * before the network call and reports status codes to it afterwards.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.talvario.sdk.secrets.SessionSource;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorInfo;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The static instance keeps the Context passed to the first get call for as long as the process
 * lives.
 */
@SuppressLint("StaticFieldLeak")
public class PassThruRequester {

    /**
     * Content type given to every request body that configureRequest attaches.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final MediaType TEXT_MEDIA_TYPE = MediaType.get("application/text; charset=utf-8");
    /**
     * Counts calls to performRequest and synchronousRequest; it only feeds the verbose log line
     * written for each request.
     */
    public int requestCount = 0;
    /**
     * Counts logCacheStats calls so that cache statistics are logged on every tenth request.
     */
    public int taskCount = 0;
    /**
     * Set lazily by get; instances made directly with a constructor are separate objects and are
     * never stored here.
     */
    public static PassThruRequester instance = null;
    /**
     * Filled from InternalConfiguration.get(context) in the constructor, not from the
     * configuration argument; it supplies the logging flags and is the key for every
     * CircuitBreaker lookup.
     */
    public final InternalConfiguration configuration;
    public final Context context;
    /**
     * Supplies the endpoint, API key, device id, versions and session source for every request
     * this instance builds.
     */
    public final CmtRequestBuilder requestBuilder;

    /**
     * Used as the number of days a cached GET response may be stale and still be served by the
     * cache-only lookup; the default is 3.
     */
    public final int retryCount;
    /**
     * Disk cache size in megabytes for the shared client. Only the instance that first creates
     * httpClient decides it. The default is 10.
     */
    public final int cacheSizeMb;

    /**
     * Guards the lazy creation of httpClient across all instances and threads.
     */
    public static final Object clientLock = new Object();
    /**
     * One client for the whole process, shared by every instance; it stays null until the first
     * request or clearHttpCache call.
     */
    public static OkHttpClient httpClient;

    /**
     * Result of parsePath: the path without its query part, plus the query pairs that were found
     * in it.
     */
    public static class PathSpec {
        public String path;
        public Map<String, String> queryParams;

        public PathSpec(String newpath, Map<String, String> newqueryParams) {
            this.path = newpath;
            this.queryParams = newqueryParams;
        }
    }

    /**
     * Builds OkHttp requests for paths relative to the endpoint and adds the API key, device,
     * version, locale and session headers. When endpointOverride is set by the three-argument
     * constructor, it replaces configuration.getEndpoint().
     */
    public static class CmtRequestBuilder {

        public final String endpointOverride;
        public final Configuration configuration;
        public final SessionSource sessionProvider;

        public CmtRequestBuilder(Configuration configuration, SessionSource secrets) {
            this.endpointOverride = null;
            this.configuration = configuration;
            this.sessionProvider = secrets;
        }

        public CmtRequestBuilder(String url, Configuration configuration, SessionSource secrets) {
            this.endpointOverride = url;
            this.configuration = configuration;
            this.sessionProvider = secrets;
        }

        /**
         * Splits off a query that follows a '/?' marker. For '/a/b/?x=1&y', the leading slash is
         * dropped and '/?' is found at index 3. The map becomes x=1 and y=null, and the path
         * becomes 'a/b/' with its trailing slash kept. A '?' without a '/' before it stays in the
         * path. Names and values are trimmed, a pair like 'k=a=b' keeps only 'a', and a repeated
         * name keeps its last value.
         */
        private PathSpec parsePath(String path) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            Map<String, String> newqueryParams = new HashMap<String, String>();
            int param_start = path.indexOf("/?");
            if (param_start >= 0) {
                String paramstring = path.substring(param_start + 2);
                String[] params = paramstring.split("&");
                for (String s : params) {
                    String[] nameValue = s.split("=");
                    newqueryParams.put(nameValue[0].trim(), (nameValue.length > 1) ? nameValue[1].trim() : null);
                }
                path = path.substring(0, param_start + 1);
            }
            return new PathSpec(path, newqueryParams);
        }

        /**
         * Builds the URL in this order: scheme, host, port and base path from the endpoint string,
         * then the relative path segments, then the query map. Standard headers follow, then each
         * entry of params as a header. Headers in params are added rather than replaced, so a name
         * already set here appears twice. The exception is X-Cmt-Api-Key, which is skipped when
         * params supplies it.
         */
        public Request.Builder getRequestBuilder(String path, Map<String, String> headers, Map<String, String> params) {
            Request.Builder builder = new Request.Builder();
            HttpUrl.Builder create = new HttpUrl.Builder();
            PathSpec pathSpec = parsePath(path);
            path = pathSpec.path;
            // When headers is null the path's own query map is used. Otherwise the path's query
            // pairs are copied into a copy of the caller's map, overwriting equal keys. This map
            // ends up as the URL query string, while params become request headers.
            headers = ((headers != null) ? new HashMap<String, String>(headers) : pathSpec.queryParams);
            headers.putAll(pathSpec.queryParams);

            String configEndpoint = (endpointOverride != null ? endpointOverride : configuration.getEndpoint());
            String scheme = configEndpoint.startsWith("http://") ? "http" : "https";
            configEndpoint = configEndpoint.replace(scheme + "://", "");
            String endpointPath = "";
            // Anything after the first '/' is the endpoint's base path. With 'h:8080/v1' left
            // after the scheme, pathStart is 6, the base path is 'v1' and the host part is
            // 'h:8080'.
            int pathStart = configEndpoint.indexOf('/');
            if (pathStart >= 0) {
                endpointPath = configEndpoint.substring(pathStart + 1);
                configEndpoint = configEndpoint.substring(0, pathStart);
            }
            // A ':' separates host from port, so 'h:8080' gives host 'h' and port 8080. parseInt
            // throws NumberFormatException for a non-numeric port.
            String[] hostPort = configEndpoint.split(":");
            create.scheme(scheme);
            create.host(hostPort[0]);
            if (hostPort.length > 1) {
                create.port(Integer.parseInt(hostPort[1]));
            }

            // Base path segments come before the request path, so 'v1' followed by 'a/b/' gives
            // the path '/v1/a/b/'.
            if (!endpointPath.isEmpty()) {
                create.addPathSegments(endpointPath);
            }

            // Add each '/' or '\' separated path segment
            create.addPathSegments(path);

            // headers cannot be null here because of the fallback to the parsed map above. HashMap
            // iteration order decides the order of the query parameters.
            if (headers != null) {
                for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                    String name = stringStringEntry.getKey();
                    String value = stringStringEntry.getValue();
                    // Append the encoded query name and value; a null value is kept.
                    create.addQueryParameter(name, value);
                }
            }

            builder.url(create.build());

            // A caller-supplied key in params takes precedence, since params are added as headers
            // further down.
            if (params == null || !params.containsKey("X-Cmt-Api-Key")) {
                builder.addHeader("X-Cmt-Api-Key", configuration.getApiKey());
            }

            builder.addHeader("X-Cmt-Deviceid", configuration.getDeviceID());
            // The version header has the form '<appVersion>/android/<sdkVersion>'.
            builder.addHeader("X-Cmt-Version", configuration.getAppVersion() + "/android/" + configuration.getSdkVersion());
            builder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());

            // A null session id only logs a warning; the request is still built and sent without
            // the session header.
            String sessionId = sessionProvider.getSessionId();
            if (sessionId != null) {
                builder.addHeader("X-Cmt-Session-id", sessionId);
            } else {
                CLog.w("PassThru", "Session id is null -- Request.Builder does not include the required headers", null);
            }

            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            return builder;
        }
    }

    /**
     * Creates the process-wide client on first use, under clientLock. It uses a private app
     * directory as a disk cache and installs the TrustKitManager socket factory. If any step
     * throws, a client with the same socket factory but no cache is kept instead, and
     * clearHttpCache and the cache statistics then do nothing.
     */
    private OkHttpClient getHttpClient() {
        synchronized (clientLock) {
            if (httpClient == null) {
                CLog.v("PassThru", "creating http client");
                try {
                    // Include cache in http client
                    File cacheDirectory = context.getDir("react_okhttp_cache", Context.MODE_PRIVATE);
                    // This is int arithmetic: 10 gives 10485760 bytes, and cacheSizeMb must stay
                    // below 2048 for the product to fit.
                    int cacheSize = cacheSizeMb * 1024 * 1024;

                    Cache cache = new Cache(cacheDirectory, cacheSize);
                    // initialize reads the cache journal now, so disk errors land in the catch
                    // below instead of surfacing on a later request.
                    cache.initialize();

                    OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
                    TrustKitManager.get().addSslSocketFactory(clientBuilder);

                    clientBuilder.cache(cache);
                    httpClient = clientBuilder.build();
                    CLog.v("PassThru", "created http client");
                } catch (Exception ex) {
                    httpClient = TrustKitManager.get().addSslSocketFactory(new OkHttpClient().newBuilder()).build();
                    CLog.e("PassThru", "getHttpClient", ex);
                }
            }
            return httpClient;
        }
    }

    /**
     * Evicts every entry of the shared cache, which affects all instances; the client is created
     * first if needed. Cache I/O errors propagate as IOException.
     */
    public void clearHttpCache() throws IOException {
        OkHttpClient client = getHttpClient();
        Cache cache = client.cache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    /**
     * Uses the app configuration and the user's secrets provider, with 3 days of allowed staleness
     * and a 10 MB cache.
     */
    public PassThruRequester(Context context) {
        this(context, AppConfiguration.getConfiguration(context), UserManager.get(context).getSecretsProvider(), 3, 10);
    }

    public PassThruRequester(Context context, int retryCount, int cacheSizeMb) {
        this(context, AppConfiguration.getConfiguration(context), UserManager.get(context).getSecretsProvider(), retryCount, cacheSizeMb);
    }

    public PassThruRequester(Context context, Configuration configuration, SessionSource secrets) {
        this(context, configuration, secrets, 3, 10);
    }

    /**
     * Every other constructor delegates here. The configuration and secrets arguments only reach
     * CmtRequestBuilder; the configuration field is always read from InternalConfiguration.
     */
    public PassThruRequester(Context context, Configuration configuration, SessionSource secrets, int retryCount, int cacheSizeMb) {
        this.context = context;
        this.configuration = InternalConfiguration.get(context);
        this.retryCount = retryCount;
        this.cacheSizeMb = cacheSizeMb;
        requestBuilder = new PassThruRequester.CmtRequestBuilder(configuration, secrets);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls return it
     * and ignore their context.
     */
    public static synchronized PassThruRequester get(Context context) {
        if (instance == null) {
            instance = new PassThruRequester(context);
        }
        return instance;
    }

    /**
     * HTTP verbs handled by configureRequest, each paired with the status code it expects on
     * success, such as 201 for POST and 204 for DELETE.
     */
    public enum REQUEST_METHOD {
        GET(200),
        POST(201),
        PUT(200),
        PATCH(200),
        DELETE(204);

        public int successResponse;

        REQUEST_METHOD(int successResponse) {
            this.successResponse = successResponse;
        }

        public int getSuccessHttpResponseCode() {
            return this.successResponse;
        }
    }

    /**
     * Shorthand for the full post with the default Gson, no extra query pairs or headers, and a
     * scheduler chosen from the calling thread.
     */
    public <S, T extends AppServerResponse> void post(String path, S content, Type responseClass,
                                                      Type errorClass, Observer<T> callback) {
        post(path, null, content, responseClass, null, null, errorClass, callback, null);
    }

    /**
     * Posts the serialized content to the given path and delivers the parsed response to the callback.
     */
    public <S, T extends AppServerResponse> void post(final String path, final Gson gson, final S content, final Type responseClass,
                                                      final Map<String, String> headers, final Map<String, String> params,
                                                      final Type errorClass, final Observer<T> callback, final Boolean mainThread) {
        // Uses two chained observables. The first serializes content into requestdata. Its onNext
        // starts the second, which sends the POST through performRequestWithCache and parses the
        // reply with createStringObserver on the chosen scheduler. A serialization failure skips
        // the request and reaches callback.onError unchanged, without the error mapping that
        // createStringObserver applies.
        CLog.d("PassThru", "post " + path);
        // Resolved here, on the calling thread, because scheduler(null) inspects the current
        // looper; resolved inside the io chain it would always pick io.
        final Scheduler scheduler = scheduler(mainThread);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    String requestdata;
                    // content is serialized as responseClass, so that type must describe the
                    // request object. When it is String.class the content is cast and sent
                    // unchanged. A missing content or type sends '{}'.
                    if ((content != null) && (responseClass != null)) {
                        if (responseClass.equals(String.class)) {
                            CLog.d("PassThru", "POST string " + content);
                            requestdata = (String) content;
                        } else {
                            final Gson localgson = ((gson == null) ? GsonHelper.getGson() : gson);
                            requestdata = localgson.toJson(content, responseClass);
                            CLog.d("PassThru", "POST jsonified " + requestdata);
                        }
                    } else {
                        CLog.d("PassThru", "POST empty body");
                        requestdata = "{}";
                    }
                    emitter.onNext(requestdata);
                    emitter.onComplete();
                } catch (Exception e) {
                    // Calling onError on a disposed emitter would hand the error to
                    // RxJavaPlugins.onError as undeliverable, so the failure is only logged in
                    // that case.
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.w("PassThru", "POST but no active subscriber", null);
                    }
                }
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
            @Override
            public void onNext(final String body) {
                CLog.d("PassThru", "POST onNext [" + path + "] body=[" + body + "]");
                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) {
                        try {
                            CLog.d("PassThru", "POST onNext [" + path + "], starting request");
                            // performRequest skips its cache stage for POST, but with the flag set
                            // to true it still fails with a 500 error when the circuit breaker is
                            // open.
                            invokeRequestDefault(PassThruRequester.this, REQUEST_METHOD.POST, emitter, path, headers, params, body);
                        } catch (Exception e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            } else {
                                CLog.w("PassThru", "POST but no active subscriber", null);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(delegateObserver(PassThruRequester.this, path, errorClass, gson, callback, scheduler));
            }

            @Override
            public void onComplete() {
                CLog.d("PassThru", "POST onComplete");
            }

            @Override
            public void onError(final Throwable e) {
                CLog.d("PassThru", "POST onError " + e.getMessage());
                // Replays the serialization error on the result scheduler, so the callback runs on
                // the same kind of thread a success would use.
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        } else {
                            CLog.w("PassThru", "POST to [" + path + "] discarded due to observer disposed ", null);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(callback);
            }

            @Override
            public void onSubscribe(Disposable d) {
                CLog.d("PassThru", "POST onSubscribe");
            }
        });
    }

    /**
     * A standard request is performed to the given url, and resulting body string
     * is emitted in onNext events.
     */
    @Deprecated
    public Observable<String> request(final REQUEST_METHOD method, final String path, final Map<String, String> headers,
                             final Map<String, String> params, final String requestBody) {
        // Defaults canUseCircuitBreaker to true.
        return request(method, path, headers, params, requestBody, true);
    }

    /**
     * Returns a cold observable: nothing is sent until subscription, and each subscription sends
     * its own request on the subscribing thread. A synchronous exception from performRequest
     * becomes onError while the subscriber is still attached.
     */
    public Observable<String> request(final REQUEST_METHOD method, final String path, final Map<String, String> headers,
                             final Map<String, String> params, final String requestBody, final boolean canUseCircuitBreaker) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    invokeRequest(PassThruRequester.this, method, emitter, path, headers, params, requestBody, canUseCircuitBreaker);
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.e("PassThru", "Exceptions from passthrurequester from " + method + " but no active subscriber", e);
                    }
                }
            }
        });
    }


    /**
     * A get request is performed to the given url, and resulting body string
     * is emitted in onNext events.
     */
    @Deprecated
    public Observable<String> get(final String path, final Map<String, String> headers, final Map<String, String> params) {
        return get(path, headers, params, true);
    }

    /**
     * GET form of request. With canUseCircuitBreaker true, the observer may receive a cached body
     * before the network body.
     */
    public Observable<String> get(final String path, final Map<String, String> headers, final Map<String, String> params, final boolean canUseCircuitBreaker) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    invokeRequest(PassThruRequester.this, REQUEST_METHOD.GET, emitter, path, headers, params, null, canUseCircuitBreaker);
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.e("PassThru", "Exceptions from passthrurequester on GET but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Result of synchronousRequest: the body text, whether it came from the cache-only lookup, and
     * the status code of that response.
     */
    public static class SynchronousResponse {
        final public String response;
        final public boolean isCached;  // if the returned response was cached, then this bool will be true
        final public int httpCode;

        public SynchronousResponse(String response_, boolean isCached_, int httpCode_) {
            response = response_;
            isCached = isCached_;
            httpCode = httpCode_;
        }

        public static SynchronousResponse create(String response_, boolean isCached_, int httpCode_) {
            return new SynchronousResponse(response_, isCached_, httpCode_);
        }
    }

    @Deprecated
    public SynchronousResponse synchronousRequest(final REQUEST_METHOD method, final String path, final Map<String, String> headers,
                                                  final Map<String, String> params, final String requestBody) {
        return synchronousRequest(method, path, headers, params, requestBody, true);
    }

    /**
     * Blocking counterpart of performRequest on the calling thread. For a GET with the flag set,
     * it first asks the cache alone, then always calls the network. On 2xx or 3xx it returns the
     * cached result if the server answered 304 or sent the same body, and the fresh body
     * otherwise. This method never checks or reports to the CircuitBreaker.
     */
    public SynchronousResponse synchronousRequest(final REQUEST_METHOD method, final String path, final Map<String, String> headers,
                                                  final Map<String, String> params, final String requestBody, boolean canUseCircuitBreaker) {

        requestCount++;
        CLog.v("PassThru", requestCount + " " + method + " " + path);
        Response response = null;
        Response cachedResponse = null;
        // Always set up the http client and cache
        OkHttpClient client = getHttpClient();
        logCacheStats(client);

        String cachedBody = null;
        boolean cacheIsOk = false;
        SynchronousResponse result = null;
        try {
            // Here canUseCircuitBreaker only decides whether the cache-first lookup happens.
            if (REQUEST_METHOD.GET == method && canUseCircuitBreaker) {
                // Attempt to use cached response first if it is GET
                Request.Builder builder = requestBuilder.getRequestBuilder(path, headers, params);
                CacheControl.Builder cc = new CacheControl.Builder();
                // onlyIfCached never touches the network; a miss comes back as an unsuccessful
                // response, which is skipped. maxStale lets entries up to retryCount days past
                // their freshness still be used.
                cc.onlyIfCached();
                cc.maxStale(retryCount, TimeUnit.DAYS);
                builder.cacheControl(cc.build());
                // configureRequest attaches nothing for GET, so the cache lookup carries no body.
                configureRequest(method, builder, requestBody);
                Request request = builder.build();
                if (configuration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.i("PassThru", null, "Making first HTTP request: " + HttpUtils.prettyPrint(request, requestBody, configuration.isFullHttpBodyLoggingEnabled()), null);
                }
                cachedResponse = client.newCall(request).execute();
                if (cachedResponse.isSuccessful()) {
                    cachedBody = cachedResponse.body().string();
                    if (configuration.isFullHttpBodyLoggingEnabled()) {
                        CLog.i("PassThru", null, "Receiving first HTTP response: " + HttpUtils.prettyPrint(cachedResponse, cachedBody), null);
                    }
                    result = SynchronousResponse.create(cachedBody, true, cachedResponse.code());
                    // Marks that a usable result exists, so a later IOException is swallowed and
                    // the cached result is returned.
                    cacheIsOk = true;
                }
            }
            {
                // Proceed to the network request
                Request.Builder builder = requestBuilder.getRequestBuilder(path, headers, params);
                configureRequest(method, builder, requestBody);
                Request request = builder.build();
                if (configuration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.i("PassThru", null, "Making second HTTP request: " + HttpUtils.prettyPrint(request, requestBody, configuration.isFullHttpBodyLoggingEnabled()), null);
                }
                response = client.newCall(request).execute();
                String body = response.body().string();
                if ((response.code() >= 200) && (response.code() < 400)) {
                    if (configuration.isFullHttpBodyLoggingEnabled()) {
                        CLog.i("PassThru", null, "Receiving second HTTP response: " + HttpUtils.prettyPrint(response, body), null);
                    }
                    // If the GET response is a 304 or matches the cached body, return the cached response
                    if (result != null
                            && REQUEST_METHOD.GET == method) {
                        // When OkHttp revalidates its cached copy, the merged response shows the
                        // cached status and only networkResponse carries the 304.
                        if ((response.networkResponse() != null && response.networkResponse().code() == 304)
                                || body.equals(cachedBody)) {
                            String str = "contents unchanged, returning cached response";
                            CLog.d("PassThru", str);
                            return result;
                        }
                    }
                    // Fresh result: isCached is false even when OkHttp itself served this second
                    // call from its cache.
                    return SynchronousResponse.create(body, false, response.code());
                } else {
                    // For statuses outside 200 to 399, a body that parses into an
                    // AppServerResponseException with an errorCode is thrown with httpCode set. A
                    // body that is not such JSON, is empty, or lacks errorCode is returned as a
                    // normal result carrying the error status, so callers must check httpCode.
                    Exception exception;
                    try {
                        AppServerResponseException parsed =
                                GsonHelper.getGson().fromJson(body, AppServerResponseException.class);
                        exception = parsed;
                        if ((parsed == null) || (parsed.errorCode == null)) {
                            throw new JsonParseException(body);
                        }

                        parsed.httpCode = response.code();
                    } catch (JsonParseException jex) {
                        return SynchronousResponse.create(body, false, response.code());
                    } catch (Exception e) {
                        exception = e;
                    }
                    // sneakyThrow lets the exception leave even though the method declares no
                    // checked exceptions.
                    throw sneakyThrow(exception);
                }
            }
        } catch (IOException e) {
            // Log warning that there was a failed HTTP request, not interested for circuit breaker reporting
            if (cacheIsOk) {
                Log.w("PassThru", "ignoring because cache OK " + e.toString());
            } else {
                // Without a cached result, the I/O failure reaches the caller unchecked.
                throw sneakyThrow(e);
            }
        } finally {
            // Closing both bodies releases their streams. The event reports the network response
            // when there is one, and the cached response otherwise.
            if (cachedResponse != null && cachedResponse.body() != null) {
                cachedResponse.body().close();
            }

            if (response != null) {
                NetworkRequestEvent event = new NetworkRequestEvent(response, path);
                publishRequestEvent(event);
                if (response.body() != null) {
                    response.body().close();
                }
            } else {
                if (cachedResponse != null) {
                    NetworkRequestEvent event = new NetworkRequestEvent(cachedResponse, path);
                    publishRequestEvent(event);
                }
            }
        }

        // Reached only when an IOException was swallowed after a cache hit, so this is always the
        // cached result.
        return result;
    }

    /**
     * A get request is performed to the given url, and the resulting JSON is
     * unmarshalled to the indicated object, which is then emitted here.
     */
    @Deprecated
    public <T extends AppServerResponse> void get(final String path, final Type type, Observer<T> callback) {
        get(path, type, callback, true);
    }

    /**
     * Typed GET with defaults: no extra query pairs or headers, the default Gson, and a scheduler
     * taken from the calling thread.
     */
    public <T extends AppServerResponse> void get(final String path, final Type type, Observer<T> callback, boolean canUseCircuitBreaker) {
        get(path, null, null, null, type, callback, null, canUseCircuitBreaker);
    }

    /**
     * A get request is performed to the given url, and the resulting JSON is
     * unmarshalled to the indicated object, which is then emitted here.
     */
    @Deprecated
    public <T extends AppServerResponse> void get(String path, Map<String, String> headers,
                                                  Map<String, String> params, Gson gson, Type type, Observer<T> callback, Boolean mainThread) {
        get(path, headers, params, gson, type, callback, mainThread, true);
    }

    /**
     * Runs the string GET on io and feeds each emitted body to createStringObserver. A cache hit
     * followed by a changed network body therefore reaches callback.onNext twice.
     */
    public <T extends AppServerResponse> void get(String path, Map<String, String> headers, Map<String, String> params,
                                                  Gson gson, Type type, Observer<T> callback, Boolean mainThread, boolean canUseCircuitBreaker) {
        Scheduler scheduler = scheduler(mainThread);
        get(path, headers, params, canUseCircuitBreaker).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe(createStringObserver(path, type, gson, callback, scheduler));
    }

    /**
     * Static access to createStringObserver, used by post for its request stage.
     */
    public static <T extends AppServerResponse> Observer<String> delegateObserver(PassThruRequester requester,
                                                                           String path, Type type, Gson gson, Observer<T> callback, Scheduler scheduler) {
        return requester.createStringObserver(path, type, gson, callback, scheduler);
    }

    /**
     * Adapts a stream of strings to a typed callback. Each body is parsed into type with the given
     * gson, or the default one, and errors are mapped according to the circuit breaker state. The
     * callback runs on whatever thread the upstream delivers on.
     */
    private <T extends AppServerResponse> Observer<String> createStringObserver(final String path,
                                                                         final Type type, final Gson gson, final Observer<T> callback, final Scheduler scheduler) {
        return new Observer<String>() {
            @SuppressWarnings("CommitPrefEdits")
            @Override
            public void onSubscribe(Disposable d) {
                CLog.v("PassThru", "onSubscribe");
            }

            @SuppressWarnings("CommitPrefEdits")
            @Override
            public void onNext(String body) {
                CLog.v("PassThru", "onNext: " + body);
                T response = null;
                try {
                    Gson g = gson;
                    if (g == null) {
                        g = GsonHelper.getGson();
                    }
                    // Any exception while parsing becomes the 404 RESULTS_NOT_FOUND error carrying
                    // the raw body.
                    response = g.fromJson(body, type);

                } catch (Exception e) {
                    // the body could not be parsed; report it as not found with the body text
                    callback.onError(new AppServerResponseException(404, AppServerErrorCode.RESULTS_NOT_FOUND,
                            new AppServerErrorInfo(), "results not found", body));
                    return;
                }
                // callback is called directly, not through RxJava, so a null result, as from an
                // empty body, reaches it unchanged.
                try {
                    callback.onNext(response);
                } catch (Exception e) {
                    // a failure in the caller's own onNext is reported as itself, not as a 404
                    callback.onError(e);
                }
            }

            // With the circuit closed, an IOException becomes a 500 INTERNAL_ERROR carrying its
            // message, and other errors, such as a parsed server error, pass through. With the
            // circuit open, every error becomes that 500.
            @Override
            public void onError(Throwable e) {
                CLog.v("PassThru", "onError: " + e.getMessage());
                if (CircuitBreaker.get(configuration).isCircuitClosed()) {
                    if (e instanceof IOException) {
                        callback.onError(new AppServerResponseException(500, AppServerErrorCode.INTERNAL_ERROR,
                                new AppServerErrorInfo(), "Internal Server Error", e.getMessage()));
                    } else {
                        callback.onError(e);
                    }
                } else {
                    CLog.v("PassThru", "Could not make request because circuit is open");
                    callback.onError(new AppServerResponseException(500, AppServerErrorCode.INTERNAL_ERROR,
                            new AppServerErrorInfo(), "Internal Server Error", e.getMessage()));
                }
            }

            // Completion is forwarded, so the callback sees the end after the last parsed body.
            @Override
            public void onComplete() {
                CLog.v("PassThru", "onComplete");
                callback.onComplete();
            }
        };
    }

    /**
     * Attaches the method and body. POST, PUT and PATCH always send requestBody as JSON. DELETE
     * sends a body only when requestBody is non-null, and GET never sends one.
     */
    private void configureRequest(REQUEST_METHOD method, Request.Builder builder, String requestBody) {
        switch (method) {
            case GET:
                break;

            case POST:
                builder.post(RequestBody.create(requestBody, JSON_MEDIA_TYPE));
                break;

            case PUT:
                builder.put(RequestBody.create(requestBody, JSON_MEDIA_TYPE));
                break;

            case PATCH:
                builder.patch(RequestBody.create(requestBody, JSON_MEDIA_TYPE));
                break;

            case DELETE:
                if (requestBody != null) {
                    builder.method("DELETE", RequestBody.create(requestBody, JSON_MEDIA_TYPE));
                } else {
                    builder.delete();
                }
                break;
            default:
                CLog.w("PassThru", "Unexpected request method " + method, null);
        }
    }

    /**
     * null picks the main thread when called on the main looper and io otherwise; true and false
     * choose explicitly. For the null case this must run on the caller's thread.
     */
    private Scheduler scheduler(Boolean mainThread) {
        return mainThread == null ? (Looper.myLooper() == Looper.getMainLooper() ? AndroidSchedulers.mainThread() : Schedulers.io()) :
                (mainThread == true ? AndroidSchedulers.mainThread() : Schedulers.io());
    }

    /**
     * Static entry used by request and get to run performRequest on a given instance.
     */
    public static void invokeRequest(PassThruRequester tc, REQUEST_METHOD method, ObservableEmitter<String> emitter, String path, Map<String, String> headers, Map<String, String> params, String requestBody, boolean canUseCircuitBreaker) {
        tc.performRequest(method, emitter, path, headers, params, requestBody, canUseCircuitBreaker);
    }

    /**
     * Static entry used by post; it always passes canUseCircuitBreaker as true.
     */
    public static void invokeRequestDefault(PassThruRequester tc, REQUEST_METHOD method, ObservableEmitter<String> emitter, String path, Map<String, String> headers, Map<String, String> params, String requestBody) {
        tc.performRequestWithCache(method, emitter, path, headers, params, requestBody);
    }

    private void performRequestWithCache(final REQUEST_METHOD method, final ObservableEmitter<String> emitter, final String path, final Map<String, String> headers, final Map<String, String> params, final String requestBody) {
        // this version uses the http cache, if rules permit
        performRequest(method, emitter, path, headers, params, requestBody, true);
    }

    /**
     * Emits at most two bodies and then completes. For a GET with the flag set, it first emits a
     * body from a cache-only call, up to retryCount days stale. It then emits the network body
     * only if that body differs. Other methods make only the network call. Statuses outside 200 to
     * 399 and an open circuit become errors, and every network status is reported to the
     * CircuitBreaker.
     */
    private void performRequest(final REQUEST_METHOD method, final ObservableEmitter<String> emitter, final String path, final Map<String, String> headers, final Map<String, String> params, final String requestBody, boolean canUseCircuitBreaker) {
        requestCount++;
        CLog.v("PassThru", requestCount + " " + method + " " + path);
        Response response = null;
        Response cachedResponse = null;
        // Always set up the http client and cache
        OkHttpClient client = getHttpClient();
        logCacheStats(client);

        String cachedBody = null;
        boolean cacheIsOk = false;
        try {
            if (REQUEST_METHOD.GET == method && canUseCircuitBreaker) {
                // Attempt to use cached response first if it is GET
                Request.Builder builder = requestBuilder.getRequestBuilder(path, headers, params);
                CacheControl.Builder cc = new CacheControl.Builder();
                cc.onlyIfCached();
                cc.maxStale(retryCount, TimeUnit.DAYS);
                builder.cacheControl(cc.build());
                configureRequest(method, builder, requestBody);
                Request request = builder.build();
                if (configuration.isFullHttpHeaderLoggingEnabled()) {
                    CLog.di("PassThru", "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, requestBody, configuration.isFullHttpBodyLoggingEnabled()), null);
                }
                cachedResponse = client.newCall(request).execute();
                CLog.d("PassThru", "code1=" + cachedResponse.code());
                if (cachedResponse.isSuccessful()) {
                    // Checked before the body is read, so a cancelled subscriber causes no read;
                    // returning here still runs the cleanup in finally.
                    if (!emitter.isDisposed()) {
                        cachedBody = cachedResponse.body().string();
                        if (configuration.isFullHttpBodyLoggingEnabled()) {
                            CLog.di("PassThru", "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(cachedResponse, cachedBody), null);
                        }
                        emitter.onNext(cachedBody);
                        cacheIsOk = true;
                    } else {
                        CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                        return;
                    }
                }
            }
            // Checked after the cache stage, so an open circuit still lets the cached body out
            // before the 500 error. When the flag is false this check is skipped, but the network
            // status is still reported to the breaker below.
            if (canUseCircuitBreaker && !CircuitBreaker.get(configuration).isCircuitClosed()) {
                CLog.v("PassThru", "Could not make request because circuit is open");
                throw new AppServerResponseException(500, AppServerErrorCode.INTERNAL_ERROR,
                        new AppServerErrorInfo(), "Internal Server Error", "");
            }

            Request.Builder builder = requestBuilder.getRequestBuilder(path, headers, params);
            configureRequest(method, builder, requestBody);
            Request request = builder.build();
            if (configuration.isFullHttpHeaderLoggingEnabled()) {
                CLog.di("PassThru", "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, requestBody, configuration.isFullHttpBodyLoggingEnabled()), null);
            }
            response = client.newCall(request).execute();
            // This response could be from the server OR from cache
            CLog.d("PassThru", "code2=" + response.code());
            if ((response.code() >= 200) && (response.code() < 400)) {
                if (!emitter.isDisposed()) {
                    String body = response.body().string();

                    if (configuration.isFullHttpBodyLoggingEnabled()) {
                        CLog.di("PassThru", "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(response, body), null);
                    }
                    // Without a cache stage cachedBody is null, so equals is false and the body is
                    // always emitted. For example, cached '[1]' then network '[1]' emits once,
                    // while network '[2]' emits both.
                    if (!body.equals(cachedBody)) {
                        // Only emit the body if it differs from the cached body already emitted
                        emitter.onNext(body);
                    } else {
                        CLog.d("PassThru", "contents unchanged");
                    }
                    emitter.onComplete();
                } else {
                    CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                }
                // Reported even when the subscriber has gone.
                CircuitBreaker.get(configuration).onServerRequestComplete(response.code());
            } else {
                // For an error body, the result is a parsed AppServerResponseException with
                // httpCode set, or a NetworkException with the status when parsing fails. An empty
                // body parses to null and fails at the httpCode assignment, so it also gives the
                // NetworkException.
                NetworkException exception;
                try {
                    AppServerResponseException parsed = GsonHelper.getGson().fromJson(response.body().string(), AppServerResponseException.class);
                    parsed.httpCode = response.code();
                    exception = parsed;
                } catch (Exception e) {
                    exception = new NetworkException(response.code());
                }
                // The breaker learns of error statuses before the exception leaves.
                CircuitBreaker.get(configuration).onServerRequestComplete(response.code());
                throw exception;
            }
        } catch (IOException e) {
            // Log warning that there was a failed HTTP request, not interested for circuit breaker reporting
            if (cacheIsOk) {
                Log.w("PassThru", "ignoring because cache OK " + e.toString());
                // The cached body has already gone out, so the stream completes normally instead
                // of failing.
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                } else {
                    CLog.d("PassThru", "Finishing passthru processing due to subscriber disposal");
                }
            } else {
                // Without a cached body, the I/O failure reaches the catch in the subscribe
                // wrapper and becomes onError there.
                throw sneakyThrow(e);
            }
        } finally {
            // Same cleanup and event publishing as in synchronousRequest.
            if (cachedResponse != null && cachedResponse.body() != null) {
                cachedResponse.body().close();
            }

            if (response != null) {
                NetworkRequestEvent event = new NetworkRequestEvent(response, path);
                publishRequestEvent(event);
                if (response.body() != null) {
                    response.body().close();
                }
            } else {
                // cached response can be null if we hit an IOException before assigning it
                if (cachedResponse != null) {
                    NetworkRequestEvent event = new NetworkRequestEvent(cachedResponse, path);
                    publishRequestEvent(event);
                }
            }
        }
    }

    /**
     * For example, the 10th, 20th and 30th calls log the hit, request and network counts of the
     * shared cache.
     */
    private void logCacheStats(OkHttpClient client) {
        taskCount++;
        if ((taskCount % 10) == 0) {
            Cache cache = client.cache();
            if (cache != null) {
                String str = "cache taskCount=" + taskCount + " hitCount=" + cache.hitCount() + " requestCount=" + cache.requestCount() + " networkCount=" + cache.networkCount();
                CLog.i("PassThru", null, str, null);
            }
        }
    }

    /**
     * A hot subject: observers receive only events published after they subscribe, with nothing
     * replayed.
     */
    public final PublishSubject<NetworkRequestEvent> requestEvents = PublishSubject.create();

    // one event at a time: requests on several threads publish to the same subject
    private void publishRequestEvent(NetworkRequestEvent event) {
        synchronized (requestEvents) {
            requestEvents.onNext(event);
        }
    }

    /**
     * Subscribes directly to the subject, so events arrive on the thread that finished the
     * request.
     */
    public void subscribeToFutureEvents(Observer<NetworkRequestEvent> observer) {
        requestEvents.subscribe(observer);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so nothing is checked at run time and a checked
        // exception leaves as it is. The RuntimeException return type lets callers write 'throw
        // sneakyThrow(e)', and the method never returns normally.
        throw (T) thrown;
    }

}
