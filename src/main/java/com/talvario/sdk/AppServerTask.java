/*
 * Base class for one JSON call to the app server. A subclass supplies the path, the result
 * handling and the error handling. makeRequest builds the URL from the configured endpoint, the
 * path and any query parameters, serializes the request body if there is one, and retries
 * doHttpRequest under a shared circuit breaker. doHttpRequest adds identity and session headers,
 * gzips large bodies and runs the call on one shared OkHttpClient, then routes the reply to
 * handleResult or handleNetworkError. The code, response and responseBody fields hold the outcome
 * of the most recent request made on the instance.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import app.text.TextHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * S is the request object sent as the POST body, where null means a GET. T is the type a
 * successful body is parsed into through responseType.
 */
public abstract class AppServerTask<S, T>
{
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public final String tag;
    public S request;
    public final Type requestType;
    public final Type responseType;
    public T response;
    /**
     * HTTP status of the latest attempt. It stays 0 until a response arrives, and makeRequest sets
     * it to 500 when it refuses to send because the circuit is open.
     */
    public int code = 0;
    /**
     * Tags in this list log a null session id at construction as an error; any other tag logs it
     * only at info level.
     */
    public static final String[] taskNames = {
            "AppServerAwsTokensTask",
            "AppServerGetTagsTask",
            "AppServerProfileTask",
            "AppServerGetVehiclesTask",
            "AppServerSendDeviceSettings",
            "AppServerNotifyDataUploadTask"
    };

    /**
     * Request parameters
     */
    public Map<String, String> parameters;

    /**
     * Response body saved for logging.
     */
    public String responseBody;

    /**
     * Source of the configuration, secrets, connectivity, circuit breaker, user manager and filter
     * engine used by every request.
     */
    public final CoreEnv env;

    public AppServerTask(Context ctx, S request, Type requestType, Type responseType, String tag) {
        // Wraps the Android context in a DefaultCoreEnv; the other constructor accepts any
        // CoreEnv.
        this(new DefaultCoreEnv(ctx), request, requestType, responseType, tag);
    }

    public AppServerTask(CoreEnv env, S request, Type requestType, Type responseType, String tag) {
        this.tag = tag;
        this.env = env;
        this.request = request;

        final boolean failBuild = Arrays.asList(taskNames).contains(this.tag);
        if (this.env.getSecretsProvider().getSessionId() == null) {
            if (failBuild) {
                CLog.e(this.tag, "AppServerTask initialized with a null session id");
            } else {
                CLog.i(this.tag, null, "AppServerTask initialized with a null session id", null);
            }
        }

        this.requestType = requestType;
        this.responseType = responseType;
        CLog.v(this.tag, "VTrackClient postData=" + (request == null ? "null" : "not null") + " postDataType=" + requestType);
    }

    /**
     * Get the tag to use for logging
     *
     * @return
     */
    public abstract String getTag();

    /**
     * Get the path (add on to host URL)
     * @return
     */
    public abstract String getPath();

    /**
     * After response object has been returned, implement code here
     * to handle the result
     *
     * @param response
     * @return the status that corresponds to the result of handling the data
     */
    public abstract NetworkResultStatus handleResult(T response);

    /**
     * Handle a client or server error
     *
     * @param exception
     */
    public abstract void handleNetworkError(NetworkException exception);

    /**
     * manipulate json strings before sending
     *
     * @return
     */
    public String postProcessJson(String jsonForPost, S postableObject) {
        // The default leaves the serialized body unchanged, and makeRequest sends whatever this
        // returns.
        return jsonForPost;
    }

    public void addParameter(String key, String value) {
        // The map is created on first use, so parameters stays null for tasks that never add one.
        // A repeated key replaces its earlier value.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
    }

    public String getResponseBody() {
        return responseBody;
    }

    public T deserializeResponse(String responseBody) {
        return GsonHelper.getGson().fromJson(responseBody, responseType);
    }

    public int getCode() {
        return code;
    }

    public String getParameterString() {
        // With no parameters this returns an empty string. Otherwise it builds a query such as
        // ?a=1&b=2, where the length check puts & before every entry but the first, and entry
        // order follows the HashMap.
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        final StringBuilder parameterString = TextHelper.newBuilderFrom("?");
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            if (parameterString.length() > 1) {
                parameterString.append("&");
            }
            parameterString.append(param.getKey() + "=" + param.getValue());
        }
        return parameterString.toString();
    }

    public S getRequest() {
        return request;
    }

    public int getRequestAttempts() {
        // Gives three tries while the circuit is closed and one while it is open; makeRequest
        // reads this after its own open-circuit check.
        boolean canTry = env.getCircuitBreaker().isCircuitClosed();
        if (canTry) {
            return 3;
        } else {
            return 1;
        }
    }

    public T getResponse() {
        return response;
    }

    /**
     * Work out if we have a successful response code
     *
     * @return true if last request resulted in a 2xx or 3xx response, else false
     */
    public boolean isSuccess() {
        // For example 204 or 302 counts as success and 404 or 500 does not. Before any response
        // the code is 0, so this returns false.
        return code >= 200 && code < 400;
    }

    /**
     * Send the HTTP request
     *
     * @return the status of the request
     */
    public NetworkResultStatus makeRequest() {
        // check if have available network
        if (!env.getConnectionManager().isAnyNetworkAvailable()) {
            CLog.v(tag, "No network");
            return NetworkResultStatus.NO_NETWORK;
        }
        // An open circuit fails fast without using the network. Setting code to 500 makes getCode
        // and isSuccess report a failure.
        if (!env.getCircuitBreaker().isCircuitClosed()) {
            CLog.v(tag, "Could not make request because circuit is open");
            code = 500;
            return NetworkResultStatus.NETWORK_FAILURE;
        }

        // set up
        String method = "GET";
        String params = null;
        // A non-null request turns the call into a POST. A String request type is sent as it
        // stands; any other type is serialized with the shared Gson, and a serialization error
        // returns LOCAL_FAILURE before any network use.
        if (request != null) {
            method = "POST";
            String postData;
            if (requestType.equals(String.class)) {
                postData = (String) request;
            } else {
                try {
                    postData = GsonHelper.getGson().toJson(request, requestType);
                } catch (JsonSyntaxException e) {
                    CLog.e(tag, "Could not send valid request to server ", e);
                    return NetworkResultStatus.LOCAL_FAILURE;
                }
            }
            params = postProcessJson(postData, request);
        }
        URL url;
        // The endpoint and the path may each bring a slash to the join. The replacements collapse
        // a doubled slash after a host ending in com and before mobile/v3, and the parameters are
        // appended last.
        final String urlStr = (env.getConfiguration().getEndpoint() + getPath() + getParameterString())
                .replace("com//", "com/")       // ensure that if we get a trailing slash then we remove a consecutive one
                .replace("//mobile/v3", "/mobile/v3");      // ensure that we remove unwanted slashes between mobile and v3
        CLog.d(tag, "makeRequest attempting " + method + " from " + urlStr);
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            CLog.e(tag, "makeRequest somehow put together a malformed upload url: " + urlStr, e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        NetworkResultStatus status = NetworkResultStatus.NETWORK_FAILURE;
        String errorMessage = null;
        final int requestAttempts = getRequestAttempts();
        // With three attempts the loop runs count 3, 2, 1 and sleeps five seconds after each
        // failed attempt except the last. A request can therefore take three network calls and ten
        // seconds of waiting.
        for (int count = requestAttempts; count > 0; --count) {
            // getRequestAttempts is evaluated again here, so normally only the first pass logs
            // without the previous status.
            if (count == getRequestAttempts()) {
                CLog.v(tag, count + " request attempts remaining");
            } else {
                CLog.v(tag, count + " request attempts remaining " + status);
            }

            try {
                status = doHttpRequest(method, url, params);
                CLog.d(tag, "status " + status);
                // A success or a 4xx reply is final and is not retried; the breaker is told of it
                // before the loop stops.
                if (status == NetworkResultStatus.SUCCESS || status == NetworkResultStatus.CLIENT_ERROR) {
                    env.getCircuitBreaker().onServerRequestComplete(status);
                    break;
                }
            } catch (Exception e) {
                // An exception keeps status at its previous value, which starts as
                // NETWORK_FAILURE. The exception text is kept only for the final warning.
                errorMessage = e.toString();
            }
            // Each attempt that did not break out is reported to the circuit breaker, which may
            // open the circuit and cut the retries short below.
            env.getCircuitBreaker().onServerRequestComplete(status);
            // After the last attempt the loop ends without sleeping.
            if (count <= 1) {
                // we are done with retries
                continue;
            }

            // sleep for 5 seconds so we can retry
            try {
                Thread.sleep(5000);
                // If the reports above opened the circuit during the wait, the remaining attempts
                // are skipped.
                if (!env.getCircuitBreaker().isCircuitClosed()) {
                    // retries are a waste of time
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupted wait is logged, the interrupt flag is kept and the remaining attempts are skipped.
                CLog.w(tag, "Exception sleeping in network wait", null);
                Thread.currentThread().interrupt();
                break;
            }
        }
        TextHelper.logVerboseObject("status ", status, tag);
        // A non-success outcome is logged with the status, the last exception text if any, and the
        // full URL.
        if (status != NetworkResultStatus.SUCCESS) {
            CLog.w(tag, TextHelper.appendThreeStrings(new StringBuilder().append(status), errorMessage != null ? TextHelper.concatPair(" ", errorMessage) : "", " ", urlStr), null);
        }
        return status;
    }

    public static OkHttpClient httpClient;

    /**
     * One client is built lazily under the class lock and then shared by all tasks. Its builder is
     * given the SSL socket factory from TrustKitManager before it is built.
     */
    private static OkHttpClient getHttpClient() {
        synchronized (AppServerTask.class) {
            if (httpClient == null) {
                TrustKitManager trustKitManager = TrustKitManager.get();
                OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
                clientBuilder = trustKitManager.addSslSocketFactory(clientBuilder);
                httpClient = clientBuilder.build();
            }
        }
        return httpClient;
    }

    private NetworkResultStatus doHttpRequest(String method, URL url, String params) throws IOException {
        String responseBodyString = null;
        NetworkResultStatus status = NetworkResultStatus.NETWORK_FAILURE;
        Response response = null;
        OkHttpClient client = getHttpClient();
        NetworkException error = null;

        Configuration configuration = env.getConfiguration();

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(url);
        // Each attempt carries the API key, the device id, an app/android/SDK version string and
        // the default locale, all read from the configuration at send time.
        reqBuilder.addHeader("X-Cmt-Api-Key", configuration.getApiKey());
        reqBuilder.addHeader("X-Cmt-Deviceid", configuration.getDeviceID());
        reqBuilder.addHeader("X-Cmt-Version", configuration.getAppVersion() + "/android/" +
                configuration.getSdkVersion());
        reqBuilder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());

        // The session id is read once per attempt and kept, so a later NOT_AUTHORIZED reply can be
        // compared with the id that was actually sent.
        String sessionId = env.getSecretsProvider().getSessionId();
        if (sessionId != null) {
            reqBuilder.addHeader("X-Cmt-Session-id", sessionId);
        } else {
            CLog.i(tag, null, "Session ID is null so the HttpRequest will lack a session id header", null);
        }

        try {
            if (params != null) {
                // Bodies longer than 1024 characters are gzipped and marked with Content-Encoding
                // gzip. A 2000-character JSON body is sent compressed and a 500-character one as
                // plain UTF-8; the limit counts characters, not bytes.
                if (params.length() > 1024) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(bos);
                    gzip.write(params.getBytes("UTF-8"));
                    // Closing the gzip stream writes its trailer, so the byte array is complete
                    // only after this call.
                    gzip.close();

                    byte[] compressed = bos.toByteArray();
                    reqBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, compressed, 0, compressed.length));
                    reqBuilder.header("Content-Encoding", "gzip");
                } else {
                    reqBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, params));
                }
            }
            Request request = reqBuilder.build();

            // The full request is logged only when the internal configuration enables it, and body
            // logging has its own separate switch.
            if (env.getInternalConfiguration().isFullHttpHeaderLoggingEnabled()) {
                CLog.di(tag, "doHttpRequest", "Making HTTP request: " + HttpUtils.prettyPrint(
                        request, params, env.getInternalConfiguration().isFullHttpBodyLoggingEnabled()), null);
            }

            if (!HttpUtils.checkHttpRequestHasHeader(request, "X-Cmt-Api-Key")) {
                CLog.w(tag, "HTTP Request does not have an API Key Header", null);
            }

            Call call = client.newCall(request);
            // execute blocks the calling thread until the reply arrives, which adds to the
            // five-second sleeps in makeRequest.
            response = call.execute();   // block on the request
            this.code = response.code();
            CLog.d(tag, "doHttpRequest code: " + this.code);

            // read response body
            StringBuilder sb = new StringBuilder();
            char[] cbuf = new char[4096];
            // The whole body is read into memory in 4096-character chunks. A read that returns 0
            // just loops again, and -1 ends the loop.
            Reader reader = response.body().charStream();
            for (; ; ) {
                int n = reader.read(cbuf);
                if (n > 0) {
                    sb.append(cbuf, 0, n);
                }
                if (n < 0) // reach the EOF
                {
                    break;
                }
            }
            responseBodyString = sb.toString();
            // The length is in characters, and a body of zero or one character is treated below as
            // having no content.
            final long contentLength = responseBodyString.length();

            if (response.isSuccessful()) {
                // Only successful replies update the clock, and this happens before the result
                // handler runs.
                updateClock(response);
                // With no content or no responseType, handleResult receives null and decides the
                // status itself.
                if ((contentLength <= 1) || this.responseType == null) {
                    status = handleResult(null);
                } else {
                    try {
                        T result = deserializeResponse(responseBodyString);
                        // responseBody and response are set only when parsing succeeds, so after a
                        // failed parse they still hold the previous request's values.
                        this.responseBody = responseBodyString;
                        this.response = result;
                        status = handleResult(result);
                    } catch (JsonParseException jexc) {
                        CLog.e(tag, "Json exception parsing result", jexc);
                        status = NetworkResultStatus.LOCAL_FAILURE;
                    }
                }
            } else if ((this.code >= 400) && (this.code < 500)) {
                CLog.i(getTag(), null, "CLIENT_ERROR response " + response.message() + " " +
                        responseBodyString, null);
                error = new NetworkException(this.code);
                if (contentLength > 1) {
                    try {
                        AppServerResponseException responseException =
                                GsonHelper.getGson().fromJson(responseBodyString,
                                        AppServerResponseException.class);
                        // A body without an errorCode is rejected by throwing JsonParseException.
                        // The generic catch below handles it, so error stays the plain
                        // NetworkException.
                        if ((responseException == null) || (responseException.errorCode == null)) {
                            throw new JsonParseException(responseBodyString);
                        }
                        responseException.httpCode = this.code;
                        error = responseException;
                        if ((responseException.errorCode == AppServerErrorCode.NOT_AUTHORIZED) &&
                                env.getUserManager().isAuthenticated()) {
                            // Check if the session id has changed since this request was sent
                            String currentSession = env.getSecretsProvider().getSessionId();
                            // If the session id changed after this attempt was sent, the reply
                            // belongs to an old session and only a warning is logged. Otherwise,
                            // including when no session id is stored now, the user manager is told
                            // to deauthorize.
                            if (currentSession != null && !currentSession.equals(sessionId)) {
                                CLog.w(getTag(), "Received NOT_AUTHORIZED from server but sessionId is stale." +
                                        " We sent " + StringUtils.getShortenedString(sessionId, 4) +
                                        " but current value " +
                                        StringUtils.getShortenedString(currentSession, 4), null);
                            } else {
                                CLog.w(getTag(), "Received NOT_AUTHORIZED from server." +
                                        " Deauthorizing user. Session IDs: " +
                                        StringUtils.getShortenedString(sessionId, 4) + " " +
                                        StringUtils.getShortenedString(currentSession, 4), null);
                                env.getUserManager().onNotAuthorizedResponse();
                            }
                        }
                    } catch (JsonSyntaxException jexc) {
                        CLog.e(tag, "Json exception parsing error message from server", jexc);
                    } catch (Exception exc) {
                        CLog.e(tag, "Exception parsing error message from server", exc);
                    }
                }
                // Every 4xx reply reaches handleNetworkError, with or without a parsed error, and
                // yields CLIENT_ERROR, which makeRequest does not retry.
                handleNetworkError(error);
                status = NetworkResultStatus.CLIENT_ERROR;
            } else { // server errors and failure codes
                // Any other unsuccessful code, such as a 5xx, becomes NETWORK_FAILURE, which
                // makeRequest retries.
                error = new NetworkException(this.code);
                handleNetworkError(error);
                status = NetworkResultStatus.NETWORK_FAILURE;
            }
        } finally {
            // This runs even when the call throws: the raw exchange is logged and the response
            // body is closed, so the connection is released.
            logRawHttp(this.code, method, url, params, responseBodyString);
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }
        }

        return status;
    }

    private void updateClock(Response response) {
        // The server time header is optional, and a missing or non-numeric value leaves the clock
        // untouched.
        String timeStamp = response.header("X-Cmt-Timestamp", null);
        if (timeStamp == null) {
            CLog.v(tag, "request did not contain timestamp header");
            return;
        }
        long ts;
        try {
            ts = Long.parseLong(timeStamp);
        } catch (NumberFormatException nexc) {
            CLog.e(tag, "Failed to updateClock " + timeStamp);
            return;
        }
        FilterEngineIF filterEngine = env.getFilterEngine();
        CLog.d(tag, "updateClock received ts=" + ts);
        // The parsed value goes unchanged to Clock and then to the filter engine. A filter engine
        // failure is logged and rethrown wrapped, which leaves doHttpRequest before handleResult
        // runs.
        Clock.setTimeFromServer(ts);
        try {
            filterEngine.pushServerTimestamp(ts);
        } catch (Exception e) {
            throw TextHelper.logAndWrapFailure(e, TextHelper.newBuilderFrom("filterengine pushservertimestamp failed due to exception: "), tag, e);
        }
    }

    private void logRawHttp(int code, String method, URL url, String params, String responseBody) {
        // Only the static ServiceConfiguration flag controls raw logging, and it includes both the
        // request and the response bodies.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            String hclog = code + " " + method + " " + url.toString() + " " + params + " " + responseBody;
            CLog.i(tag, null, hclog, null);
        }
    }
}
