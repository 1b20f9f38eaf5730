/*
 * Builds redacted JSON log records of OkHttp requests and responses and renders them as one-line
 * strings prefixed with "Request JSON: " or "Response JSON: ". prettyPrint calls getJsonForRequest
 * or getJsonForResponse. Those add the method or status code and the URL. Requests also get their
 * headers filtered through getSafeJsonFromHeaders, and bodies go through addSafeBodyToJson. That
 * method parses the body into a JsonObject, shortens sensitive top-level values with
 * getSafeJsonFromBodyJson, and caps the logged length at MAX_HTTP_BODY_LENGTH characters. Every
 * member is static and the three key sets are unmodifiable, so the class holds no mutable state.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    public static final String TAG = "HttpUtils";
    /**
     * Character limit for a logged body. A plain-text body of 3000 characters is cut to its first
     * 2500 plus "...". A redacted JSON body whose serialized form exceeds 2500 is cut the same
     * way, with "...}" appended.
     */
    public static final Integer MAX_HTTP_BODY_LENGTH = 2500;

    /**
     * Key names of the record built by getJsonForRequest and getJsonForResponse; body and
     * truncated are written by addSafeBodyToJson.
     */
    public static final String CMT_PRETTY_PRINT_METHOD_KEY = "method";
    public static final String CMT_PRETTY_PRINT_URL_KEY = "url";
    public static final String CMT_PRETTY_PRINT_HEADERS_KEY = "headers";
    public static final String CMT_PRETTY_PRINT_CODE_KEY = "code";
    public static final String CMT_PRETTY_PRINT_BODY_KEY = "body";
    public static final String CMT_PRETTY_PRINT_TRUNCATED_KEY = "truncated";

    /**
     * Header names are matched exactly against headers.names(); these first five make up
     * SENSITIVE_HEADER_KEYS.
     */
    public static final String CMT_API_HEADER_KEY = "X-Cmt-Api-Key";
    public static final String CMT_AWS_ACCESS_KEY_HEADER_KEY = "X-Cmt-Aws-Access-Key";
    public static final String CMT_AWS_SECRET_KEY_HEADER_KEY = "X-Cmt-Aws-Secret-Key";
    public static final String CMT_AWS_SESSION_TOKEN_HEADER_KEY = "X-Cmt-Aws-Session-Token";
    public static final String CMT_SESSION_ID_HEADER_KEY = "X-Cmt-Session-id";
    public static final String CMT_VERSION_HEADER_KEY = "X-Cmt-Version";
    public static final String CMT_DEVICE_ID_HEADER_KEY = "X-Cmt-Deviceid";
    public static final String CMT_USER_ID_HEADER_KEY = "X-Cmt-Userid";
    public static final String CMT_LOCALE_HEADER_KEY = "X-Cmt-Locale";
    public static final String CMT_TIMESTAMP_HEADER_KEY = "X-Cmt-Timestamp";
    public static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    public static final String CONTENT_ENCODING_HEADER_KEY = "Content-Encoding";
    public static final String CONTENT_RANGE_HEADER_KEY = "Content-Range";
    public static final String CONTENT_SIZE_HEADER_KEY = "Content-Size";

    public static final Set<String> WHITELISTED_HEADER_KEYS =
            Collections.unmodifiableSet(new HashSet<String>() {
                {
                    add(CONTENT_ENCODING_HEADER_KEY);
                    add(CONTENT_TYPE_HEADER_KEY);
                    add(CMT_DEVICE_ID_HEADER_KEY);
                    add(CMT_LOCALE_HEADER_KEY);
                    add(CMT_TIMESTAMP_HEADER_KEY);
                    add(CMT_VERSION_HEADER_KEY);
                }
            });

    /**
     * Matching is exact and case-sensitive against the header names given by headers.names(); only
     * values of these keys are shortened, and all other header values are logged in full.
     */
    public static final Set<String> SENSITIVE_HEADER_KEYS =
            Collections.unmodifiableSet(new HashSet<String>() {
                {
                    add(CMT_API_HEADER_KEY);
                    add(CMT_AWS_ACCESS_KEY_HEADER_KEY);
                    add(CMT_AWS_SECRET_KEY_HEADER_KEY);
                    add(CMT_AWS_SESSION_TOKEN_HEADER_KEY);
                    add(CMT_SESSION_ID_HEADER_KEY);
                }
            });

    /**
     * Only top-level body fields with these names are shortened; nested objects are not searched
     * for them.
     */
    public static final String CMT_SESSION_ID_BODY_KEY = "session_id";
    public static final String CMT_AWS_ACCESS_BODY_KEY = "access_key";
    public static final String CMT_AWS_SECRET_KEY_BODY_KEY = "secret_key";
    public static final String CMT_AWS_SESSION_TOKEN_BODY_KEY = "session_token";
    public static final String CMT_FACEBOOK_TOKEN_BODY_KEY = "facebook_token";
    public static final String CMT_PUSH_TOKEN_BODY_KEY = "push_token";

    public static final Set<String> SENSITIVE_BODY_KEYS =
            Collections.unmodifiableSet(new HashSet<String>() {
                {
                    add(CMT_SESSION_ID_BODY_KEY);
                    add(CMT_AWS_ACCESS_BODY_KEY);
                    add(CMT_AWS_SECRET_KEY_BODY_KEY);
                    add(CMT_AWS_SESSION_TOKEN_BODY_KEY);
                    add(CMT_FACEBOOK_TOKEN_BODY_KEY);
                    add(CMT_PUSH_TOKEN_BODY_KEY);
                }
            });

    /**
     * True only when the request carries the header and the value returned by headers().get is
     * non-empty, so a header sent with an empty value counts as absent.
     */
    public static boolean checkHttpRequestHasHeader(Request request, String headerName) {
        return request.headers().get(headerName) != null && !request.headers().get(headerName).isEmpty();
    }

    /**
     * Always writes both body and truncated, in one of four forms. A null or empty body gives an
     * empty object with false. A body that fails to parse gives plain text, cut at the limit. A
     * redacted object whose serialized form fits is nested with false. A longer one becomes a cut
     * string with true.
     */
    public static void addSafeBodyToJson(JsonObject json, String body) {
        if (body == null || body.isEmpty()) {
            JsonObject requestBodyJson = new JsonObject();
            json.add(CMT_PRETTY_PRINT_BODY_KEY, requestBodyJson);
            json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
        } else {
            JsonObject requestBodyJson;
            try {
                requestBodyJson = getJsonFromString(body);
            } catch (JsonParseException e) {
                // Bodies that are not a JSON object are logged as plain text.
                boolean truncated = body.length() > MAX_HTTP_BODY_LENGTH;
                // The cut keeps the first MAX_HTTP_BODY_LENGTH characters and appends "...", so a
                // truncated text body is three characters longer than the limit.
                json.addProperty(CMT_PRETTY_PRINT_BODY_KEY, truncated ? body.substring(0, MAX_HTTP_BODY_LENGTH) + "..." : body);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, truncated);
                return;
            }
            // Redaction runs before the length check, so the limit applies to the shortened form,
            // and sensitive top-level values appear only shortened even in a cut body.
            JsonObject safeRequestBodyJson = getSafeJsonFromBodyJson(requestBodyJson);
            String safeRequestBody = getStringFromJson(safeRequestBodyJson);

            // Truncate long bodies, add back a trailing curly brace to keep the structure lightly valid.
            if (safeRequestBody.length() > MAX_HTTP_BODY_LENGTH) {
                // Past the limit the body is logged as a string rather than an object: the first
                // 2500 characters plus "...}".
                String truncatedBody = String.format("%s...}", safeRequestBody.substring(0, MAX_HTTP_BODY_LENGTH));
                json.addProperty(CMT_PRETTY_PRINT_BODY_KEY, truncatedBody);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, true);
            } else {
                // Within the limit the redacted JsonObject itself is nested, so the printed record
                // shows it as structured JSON rather than as an escaped string.
                json.add(CMT_PRETTY_PRINT_BODY_KEY, safeRequestBodyJson);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
            }
        }
    }

    /**
     * With validateBody false the record has no body or truncated keys at all, and body is never
     * read.
     */
    public static JsonObject getJsonForRequest(Request request, String body, boolean validateBody) {
        JsonObject json = new JsonObject();

        json.addProperty(CMT_PRETTY_PRINT_METHOD_KEY, request.method());
        json.addProperty(CMT_PRETTY_PRINT_URL_KEY, request.url().toString());
        json.add(CMT_PRETTY_PRINT_HEADERS_KEY, getSafeJsonFromHeaders(request.headers()));
        if (validateBody) {
            addSafeBodyToJson(json, body);
        }

        return json;
    }

    /**
     * Responses carry no headers and always get a body entry; the URL comes from the request that
     * produced the response.
     */
    public static JsonObject getJsonForResponse(Response response, String body) {
        JsonObject json = new JsonObject();

        json.addProperty(CMT_PRETTY_PRINT_CODE_KEY, response.code());
        json.addProperty(CMT_PRETTY_PRINT_URL_KEY, response.request().url().toString());
        addSafeBodyToJson(json, body);

        return json;
    }

    /**
     * The text is the fixed prefix followed by getStringFromJson of the record.
     */
    public static String prettyPrint(Request request, String body, boolean validateBody) {
        return new StringBuilder("Request JSON: ").append(getStringFromJson(getJsonForRequest(request, body, validateBody))).toString();
    }

    public static String prettyPrint(Response response, String body) {
        return new StringBuilder("Response JSON: ").append(getStringFromJson(getJsonForResponse(response, body))).toString();
    }

    /**
     * An empty object comes back as "{}" without calling Gson; any other object is serialized by
     * the shared GsonHelper instance, whose settings decide the layout.
     */
    public static String getStringFromJson(JsonObject json) {
        if (json.size() == 0) {
            return "{}";
        } else {
            return GsonHelper.getGson().toJson(json);
        }
    }

    public static JsonObject getJsonFromString(String body) {
        return GsonHelper.getGson().fromJson(body, JsonObject.class);
    }

    /**
     * Returns a new object, and the loop only reads the input. A value is shortened only when isJsonPrimitive()
     * is true for it and its key is in SENSITIVE_BODY_KEYS.
     */
    public static JsonObject getSafeJsonFromBodyJson(JsonObject requestBody) {
        JsonObject json = new JsonObject();

        // Only top-level keys are examined. For example,
        // {"push_token":"abc","user":{"session_id":"x"}} gives a shortened push_token while the
        // nested session_id is copied as is.
        for(String key : requestBody.keySet()) {
            JsonElement currentElement = requestBody.get(key);
            if(currentElement.isJsonPrimitive()) {
                if(SENSITIVE_BODY_KEYS.contains(key)) {
                    // getAsString turns a numeric or boolean primitive into text first, so a
                    // sensitive number is logged as a shortened string.
                    json.addProperty(key, StringUtils.getShortenedString(currentElement.getAsString()));
                } else {
                    json.add(key, currentElement);
                }
            } else {
                // Non-primitive values are copied without redaction
                json.add(key, currentElement);
            }
        }

        return json;
    }

    public static JsonObject getSafeJsonFromHeaders(Headers headers) {
        JsonObject json = new JsonObject();

        // Values of a repeated header are passed to json.addProperty one at a time under the same key, in
        // header order.
        for(String key : headers.names()) {
            // Sensitive keys only get shortened values
            if(SENSITIVE_HEADER_KEYS.contains(key)) {
                // A sensitive header sent more than once produces a warning before its values are
                // logged.
                if(headers.values(key).size() > 1) CLog.w(TAG, String.format("Header %s includes more than one value", key), null);

                // Still loop to add each value for an individual key, but only include shortened versions
                for(String val : headers.values(key)) {
                    json.addProperty(key, StringUtils.getShortenedString(val));
                }
            } else {
                // Add non-sensitive keys normally
                for(String val : headers.values(key)) {
                    json.addProperty(key, val);
                }
            }
        }

        return json;
    }
}
