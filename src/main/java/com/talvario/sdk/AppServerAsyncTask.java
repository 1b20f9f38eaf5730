/*
 * Sends one request to the application server per task and delivers the typed result on the UI
 * thread. The constructor picks a Gson instance and checks its arguments. doInBackground
 * serializes the body, builds the URL and calls executeRequest, retrying once after an
 * IOException. executeRequest adds headers from the configuration, preferences and secrets
 * provider, and sets cache control on GET requests. It fills in the code, the parsed body or the
 * error result. onPostExecute handles deauthorization, then posts to the bus and callback and
 * reports to the task scheduler. All tasks share the static OkHttpClient and the static task
 * counter.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.FacebookIdRequest;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfileSerializer;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.util.HttpUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests data from the application server. Runs as an asynchronous task
 * and posts the AppServerResponse to the bus and to the callback.
 */
public abstract class AppServerAsyncTask<S, T extends AppServerResponse> extends AsyncTask<Void, Integer, T> {

    /**
     * Only POST serializes the body in doInBackground, and only GET gets the six-hour cache
     * control in executeRequest.
     */
    public enum HttpMethod {
        GET, POST
    }

    private static final String TAG = "AppServerAsyncTask";

    // Shared by all tasks.
    public static OkHttpClient httpClient;

    /**
     * May be null; onPostExecute calls deauthorized and then post on it, both on the UI thread.
     */
    public final QueuedNetworkCallback<T> callback;

    /**
     * onPostExecute substitutes this for an httpCode of 0, meaning no HTTP response was ever
     * recorded on the result, and reports it to the task scheduler as a network failure.
     */
    public static final int NETWORK_ERROR = -1;

    /**
     * Comes from nextTaskId and tags every log line; each twentieth id also triggers the cache
     * statistics log in getHttpClient.
     */
    public final int taskId;
    public final HttpMethod httpMethod;
    /**
     * When false, doInBackground returns an unsent response with isSuccess false, and
     * onPostExecute skips onPostExecuteCallback; the bus and callback are still posted.
     */
    public boolean isActive = true;

    /**
     * Used by executeRequest to parse the body of a 4xx response into response.errorResult.
     */
    public final Type errorResultType = new TypeToken<AppServerResponseException>() {
    }.getType();
    public final Type postDataType;
    public S body;
    public final Type responseType;
    public final Configuration configuration;
    public final Model model;
    public final Gson gson;

    public final String path;

    public final String callerTag;

    /**
     * Created by the first addParameter call; as a HashMap it gives the query string no fixed
     * parameter order.
     */
    public Map<String, String> parameters;

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /**
     * Global counter for every task subclass; it is read and incremented only inside nextTaskId
     * under the class lock.
     */
    public static Integer taskCount = 0;

    /**
     * Returns the value before incrementing, so the first task gets id 0 and the next gets 1; the
     * class lock keeps concurrent constructors from sharing an id.
     */
    private int nextTaskId() {
        synchronized (AppServerAsyncTask.class) {
            int value = taskCount;
            taskCount++;
            return value;
        }
    }


    public AppServerAsyncTask(HttpMethod httpMethod, String path, S body, Type postDataType,
                              Type responseType, QueuedNetworkCallback<T> callback, String callerTag,
                              Model model) {
        this.callback = callback;
        this.httpMethod = httpMethod;
        this.body = body;
        this.model = model;
        this.path = path;
        this.configuration = model.getConfiguration();
        this.postDataType = postDataType;
        this.responseType = responseType;
        this.callerTag = callerTag;
        taskId = nextTaskId();
        // Four request body types get their own Gson, with custom date, time zone, profile and
        // error-code adapters, nulls written out and underscore field names. For example, a field
        // tagMacAddress is sent as "tag_mac_address". Every other type reuses the model's Gson.
        if ( setVehicleTagType.equals(postDataType) || profileType.equals(postDataType) || profilePhotoType.equals(postDataType) || facebookIdType.equals(postDataType) ) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateDeserializer());
            builder.registerTypeAdapter(Date.class, new DateSerializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            builder.registerTypeAdapter(Profile.class, new ProfileSerializer());
            builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
            builder.serializeNulls();
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            gson = builder.create();
            CLog.v(callerTag, taskId + " alternate gson");
        }
        else {
            CLog.v(callerTag, taskId + " standard gson");
            gson = model.getGson();
        }
        // Runs after gson is assigned; a bad argument throws IllegalStateException, so the task is
        // never constructed.
        validateArguments();
    }

    /**
     * Declared below the constructor, but instance field initializers run before the constructor
     * body, so these are already set when the constructor compares postDataType to them.
     */
    public final Type setVehicleTagType = new TypeToken<SetVehicleTagRequest>() {
    }.getType();
    public final Type profileType = new TypeToken<Profile>() {
    }.getType();
    public final Type profilePhotoType = new TypeToken<ProfilePhotoRequest>() {
    }.getType();
    public final Type facebookIdType = new TypeToken<FacebookIdRequest>() {
    }.getType();

    /**
     * Rules: a caller tag is always required, a response type is always required, and a post data
     * type is required whenever a body is given.
     */
    private void validateArguments() {
        CLog.v(TAG, taskId + " init " + callerTag);
        if (callerTag == null)
            throw new IllegalStateException("Caller tag cannot be null");
        if ( body != null && postDataType == null )
            throw new IllegalStateException("Missing post data type");
        if (responseType == null)
            throw new IllegalStateException("ResponseType can not be null");
    }

    /**
     * Locking on the model makes concurrent first calls build only one client. If cache setup
     * throws, the client is built without a cache, and the statistics branch then finds no cache
     * and logs nothing.
     */
    private OkHttpClient getHttpClient() {
        synchronized (model) {
            if (httpClient == null) {
                CLog.v(TAG, callerTag + " " + taskId + " creating http client");
                try {
                    final File basedir = model.getContext().getDir("okhttp_cache", Context.MODE_PRIVATE);
                    // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache, kept in the app-private
                    // "okhttp_cache" directory.
                    final Cache okCache = new Cache(basedir, 10 * 1024 * 1024);
                    // Initializing now means a cache setup IOException reaches the catch below,
                    // instead of coming up later on the first request.
                    okCache.initialize();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    OkHttpClient.Builder okHttpBuilder = okHttpClient.newBuilder();
                    TrustKitManager.get().addSslSocketFactory(okHttpBuilder);
                    okHttpBuilder.cache(okCache);
                    httpClient = okHttpBuilder.build();
                } catch (Exception e) {
                    // fall back to a pinned client without a cache
                    httpClient = TrustKitManager.get().addSslSocketFactory(new OkHttpClient().newBuilder()).build();
                    CLog.e(TAG, "getHttpClient", e);
                }
            } else if (taskId % 20 == 0 && taskId > 0) {
                Cache cache = httpClient.cache();
                if (cache != null) {
                    int hitCount = cache.hitCount();
                    int requestCount = cache.requestCount();
                    int networkCount = cache.networkCount();
                    CLog.i(TAG, null, "cache taskCount=" + taskId + " hitCount=" + hitCount + " requestCount=" + requestCount + " networkCount=" + networkCount, null);
                }
            }
            return httpClient;
        }
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);

    }

    /**
     * For example, entries a=1 and b=2 produce "?a=1&b=2", in HashMap order. The length check
     * works because the builder holds only "?" before the first pair.
     */
    private String buildQueryString() {
        if (parameters == null || parameters.size() == 0)
            return "";

        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 1) {
                sb.append('&');
            }
            sb.append(entry.getKey() + "=" + entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Stores the number in the shared preferences under the user ID as the key; apply commits the
     * edit asynchronously.
     */
    public void setSequenceNumber(String userID, long sequenceNumber) {
        SharedPreferences prefs = Sp.get();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(userID, sequenceNumber);
        editor.apply();
    }

    /**
     * Runs on a worker thread; its return value reaches onPostExecute.
     */
    @Override
    public T doInBackground(Void... params) {
        CLog.v(TAG, taskId + " doInBackground start isActive="+isActive);
        // Start from an empty response; it is returned if the request fails before a response arrives.
        T response;
        // Every early return below hands back this object without any HTTP code set on it, which
        // is how onPostExecute tells that no response arrived.
        response = gson.fromJson("{}", responseType);

        if (!isActive) {
            response.isSuccess = false;
            return response;
        }

        doInBackgroundStartCallback();

        // Checked again because doInBackgroundStartCallback is overridable and may have cleared
        // isActive.
        if (!isActive) {
            response.isSuccess = false;
            return response;
        }

        String postBody = null;
        if (httpMethod == HttpMethod.POST) {
            if (body != null) {
                try {
                    // A serialization failure returns before the request and also skips
                    // doInBackgroundEndCallback.
                    postBody = gson.toJson(body, postDataType);
                } catch (JsonSyntaxException e) {
                    CLog.e(TAG, taskId + "Could not send valid request to server");
                    return response;
                } catch (NullPointerException e) {
                    CLog.e(TAG, taskId + " Received a null exception");
                    return response;
                }
            } else {
                CLog.v(TAG, "post data is null");
            }
        }

        // May throw MalformedURLException when constructing path
        URL url;
        // Endpoint, path and query string are joined, and any "com//" is collapsed to "com/". An
        // endpoint ending in "com/" followed by a path starting with "/" therefore gets a single
        // slash.
        String urlString = (configuration.getEndpoint() + path + buildQueryString()).replace("com//","com/");
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            CLog.e(TAG, taskId + " Somehow put together a malformed url: " + urlString, e);
            return response;
        }
        CLog.d(TAG, taskId + " path=" + url);

        // Allows two attempts in total. The first IOException drops this to 1 and sleeps 3
        // seconds; the second drops it to 0 and stops. Exceptions other than IOException are not
        // caught here.
        int networkRetries = 2;

        while (true) {
            try {
                // executeRequest sets httpCode on the passed object before reading the body, so a
                // failure during the read leaves that code on the response that is retried or
                // returned.
                response = executeRequest(url, postBody, response);
                break;
            } catch (IOException e) {
                networkRetries--;
                // UnknownHostException is logged at debug level; other IOExceptions are logged as
                // warnings.
                if ( e instanceof UnknownHostException )
                    CLog.d(TAG, taskId + " IOException " + e.toString() + " tag="+callerTag);
                else
                    CLog.w(TAG, taskId + " IOException " + e.toString() + " tag="+callerTag,null);
                if (networkRetries > 0) {
                    try {
                        CLog.d(TAG, taskId + " Waiting 3000 before trying network again");
                        // If the sleep is interrupted, the interrupt is kept and no retry is made.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        CLog.w(TAG, taskId + " Exception sleeping in network wait", null);
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }

            }
        }

        // Also runs after both attempts have failed, receiving whatever response remains.
        doInBackgroundEndCallback(response);

        CLog.v(TAG, taskId + " doInBackground end");
        return response;
    }

    public void doInBackgroundStartCallback() {
        // nothing to do by default
    }

    public void doInBackgroundEndCallback(T response) {
        // nothing to do by default
    }

    /**
     * Executes the REST request.
     * The given response may get partially populated in the case of a 4xx response.
     */
    private T executeRequest( URL url, String postBody, T response ) throws IOException {
        // Build the request
        OkHttpClient httpClient = getHttpClient();
        // The cast assumes the secrets provider is an SdkSecretsProvider; any other kind throws
        // ClassCastException.
        SdkSecretsProvider secretsProvider = (SdkSecretsProvider)UserManager.get(model.getContext()).getSecretsProvider();

        CLog.v(TAG, taskId + " " + url + " apiKey=" + StringUtils.getShortenedString(configuration.getApiKey()) +
                " deviceId=" + StringUtils.getShortenedString(configuration.getDeviceID()) + " version=" + configuration.getAppVersion() +
                " userId=" + secretsProvider.getUserID() +
                " locale=" + Locale.getDefault().toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url( url );

        String apiKey = configuration.getApiKey();
        if (!"".equals(apiKey)) {
            requestBuilder.addHeader("X-Cmt-Api-Key", apiKey);
        }

        String deviceId = configuration.getDeviceID();
        if (deviceId != null) {
            requestBuilder.addHeader("X-Cmt-Deviceid", deviceId);
        }

        String appVersion = configuration.getAppVersion();
        if (appVersion != null) {
            // X-Cmt-Version field is appVersion/android/sdkVersion
            requestBuilder.addHeader("X-Cmt-Version", new StringBuilder().append(appVersion).append("/android/").append(configuration.getSdkVersion()).toString());
        }

        requestBuilder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());

        // The Facebook token is read from a separate preferences file and sent only when one is
        // stored.
        SharedPreferences socialLoginPrefs = model.getContext().getSharedPreferences("com.talvario.drivewell.PROFILE_USER_FACEBOOK", Context.MODE_PRIVATE);
        String facebookToken = socialLoginPrefs.getString(HttpUtils.CMT_FACEBOOK_TOKEN_BODY_KEY, null);
        if (facebookToken != null) {
            requestBuilder.addHeader("X-Cmt-Facebook-Token", facebookToken);
        }

        String sessionId = secretsProvider.getSessionId();
        if (sessionId != null) {
            requestBuilder.addHeader("X-Cmt-Session-id", sessionId);
        }

        // Add post body
        if (body != null) {
            MediaType requestType = jsonMediaType;
            requestBuilder.post( RequestBody.create( requestType,  postBody) );
        }

        if (httpMethod == HttpMethod.GET) {
            CLog.v(TAG, "Adding cache control");
            long maxStale = 6 * 60 * 60; // six hours, in seconds

            // 6 * 60 * 60 = 21,600 seconds. toSeconds leaves it unchanged, and the int clamp only
            // applies above 2,147,483,647, so the header is max-age=21600.
            long maxStaleSeconds = TimeUnit.SECONDS.toSeconds(maxStale);
            int maxStaleDuration = maxStaleSeconds <= 2147483647L ? (int) maxStaleSeconds : Integer.MAX_VALUE;
            CacheControl cacheControl = new CacheControl.Builder().maxAge(maxStaleDuration, TimeUnit.SECONDS).build();
            // max-age, not max-stale: there is no network step after it (unlike PassThruRequester), so a
            // response without freshness headers would be served from cache for six hours.
            requestBuilder.cacheControl(cacheControl);
        }

        // Make request
        Call call = httpClient.newCall( requestBuilder.build() );
        // The try/finally closes the response body even if reading it throws, which releases the
        // connection.
        Response httpResponse = null;
        try {
            httpResponse = call.execute();
            int httpCode = httpResponse.code();
            response.httpCode = httpCode;

            String body = null;
            CLog.v(TAG, taskId + " " + url + " response code=" + response.httpCode + " isSuccessful=" + httpResponse.isSuccessful());
            // For 5xx responses the body is never read, and isSuccess keeps its earlier value.
            if (500 <= response.httpCode && response.httpCode < 600) {
                CLog.v(TAG, "Network error=" + response.httpCode);
            } else if ( httpCode == 200 || (400 <= response.httpCode && response.httpCode < 500) ) {
                // Read the response
                char[] buffer = new char[0x1000];
                StringBuilder bodyBuilder = new StringBuilder();
                Reader in = httpResponse.body().charStream();
                int read;
                // Reads 4096-character chunks until the reader returns -1.
                do {
                    read = in.read(buffer);
                    if (read > 0) {
                        bodyBuilder.append(buffer, 0, read);
                    }
                } while (read >= 0);
                body = bodyBuilder.toString();
                long length = body.length();

                // Publish SDK Bus event
                if (httpResponse.isSuccessful()) {
                    // The NetworkRequestEvent is published only for successful responses, before
                    // the body is parsed.
                    BusProvider.instance.post(new NetworkRequestEvent(httpResponse, url.getPath()));
                    // A body of at most one character counts as success without parsing, and the
                    // unsent instance is kept. A body of "{}", two characters, is parsed.
                    if (length > 1 && responseType != null) {
                        try {
                            // Parsing replaces the response object and loses the httpCode set
                            // earlier, which is why the code is assigned again below.
                            response = gson.fromJson(body, responseType);
                            response.isSuccess = true;
                            response.rawBody = body;
                            CLog.v(TAG, taskId + " " + callerTag + " OK json length=" + body.length());
                        } catch (JsonSyntaxException e) {
                            // If parsing fails, the earlier object is kept and isSuccess is not
                            // set to true.
                            CLog.e(TAG, taskId + " Json parse failure tag=" + callerTag + " body=" + body);
                        }
                    } else {
                        response.isSuccess = true;
                        CLog.v(TAG, taskId + " " + callerTag + " OK");
                    }
                } else if (length > 1) {
                    try {
                        response.errorResult = gson.fromJson(body, errorResultType);
                        CLog.v(TAG, taskId + " set error result=" + response.errorResult);
                    } catch (JsonSyntaxException e) {
                        CLog.v(TAG, taskId + " failed to parse error " + httpResponse.body().charStream());
                        response.errorResult = null;
                    }
                }
                // Puts the code back on the object, which may have been replaced by the parse
                // above.
                response.httpCode = httpCode;
            } else {
                CLog.e(TAG, "Unexpected error code " + response.httpCode);
            }

            // When enabled, logs the code, method, URL, request body and response body on a single
            // line.
            if (ServiceConfiguration.LOG_RAW_HTTP) {
                CLog.i(TAG, null, new StringBuilder().append(httpCode).append(" ").append(httpMethod).append(" ").append(url.toString()).append(" ").append(postBody)
                        .append(" ").append(body).toString(),null);
            }
        } finally {
            if (httpResponse != null && httpResponse.body() != null) {
                httpResponse.body().close();
            }
        }
        return response;
    }

    /**
     * False when there is no parsed error result, such as after a 5xx, a non-JSON 4xx body or a
     * network failure.
     */
    private boolean isNotAuthorized(T response) {
        if (response.errorResult == null) {
            return false;
        }
        return response.errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }

    /**
     * Called on the UI thread after the response has been posted, while the task is active.
     */
    public void onPostExecuteCallback(T response) {
    }


    /**
     * For overriding by subclasses.
     */
    public void onPreExecuteCallback() {
    }


    /**
     * Runs on the UI thread. The order is: normalize the code, check deauthorization, post to the
     * bus, post to the callback, run the hook, then notify the scheduler.
     */
    @Override
    public void onPostExecute(T response) {
        CLog.v(TAG, taskId + " onPostExecute " + callerTag + " " + response);

        // For example, if both attempts throw IOException before any response, the code stays 0
        // and becomes -1.
        if (response.httpCode == 0) {
            response.httpCode = NETWORK_ERROR;
        }
        // The user is deauthorized only when all three hold: a 400 code, a signed-in user and a
        // NOT_AUTHORIZED error code. The callback hears deauthorized before post.
        if (response.httpCode == 400 && UserManager.get(model.getContext()).isAuthenticated() && isNotAuthorized(response)) {
            UserManager.get(model.getContext()).onNotAuthorizedResponse();
            CLog.i(TAG, null, "User deauthorized", null);

            if (callback != null) {
                callback.deauthorized(response);
            }
        }

        BusProvider.instance.post(response);

        if (callback != null) {
            callback.post(response);
        }

        if (isActive) {
            onPostExecuteCallback(response);
        }

        // Only an AppModel has a task scheduler; its second argument is true exactly when the
        // result is NETWORK_ERROR.
        if (model instanceof AppModel ) {
            AppModel appModel = (AppModel)model;
            appModel.getTaskScheduler().taskEnded(callerTag, response.httpCode == NETWORK_ERROR);
        }

        CLog.v(TAG, taskId + " onPostExecute end");
    }
}
