package com.talvario.drivewell.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;

/**
 * Turns an app-server error code into the text to show. The code arrays hold "CODE|text" entries;
 * an unknown code gives the default text.
 */
public class ErrorCodeToErrorMessage<T> {
    public static final String[] CODE_KEYS = {"error_code", "errorCode", "code"};
    public final String mTag;

    public ErrorCodeToErrorMessage(String tag) {
        mTag = tag;
    }

    /**
     * The error code carried by a response or exception, read from its fields or its raw JSON body.
     */
    public static String errorCodeOf(Object response) {
        if (response == null) {
            return null;
        }
        if (response instanceof AppServerResponseException) {
            AppServerErrorCode code = ((AppServerResponseException) response).errorCode;
            return code != null ? code.name() : null;
        }
        if (response instanceof AppServerResponse) {
            AppServerResponse serverResponse = (AppServerResponse) response;
            if (serverResponse.errorResult != null) {
                return errorCodeOf(serverResponse.errorResult);
            }
            if (serverResponse.rawBody != null) {
                try {
                    JsonElement body = JsonParser.parseString(serverResponse.rawBody);
                    return body.isJsonObject() ? codeIn(body.getAsJsonObject()) : null;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        try {
            JsonElement tree = new Gson().toJsonTree(response);
            if (!tree.isJsonObject()) {
                return null;
            }
            JsonObject object = tree.getAsJsonObject();
            String code = codeIn(object);
            if (code == null && object.has("rawBody") && object.get("rawBody").isJsonPrimitive()) {
                JsonElement body = JsonParser.parseString(object.get("rawBody").getAsString());
                code = body.isJsonObject() ? codeIn(body.getAsJsonObject()) : null;
            }
            return code;
        } catch (Exception e) {
            return null;
        }
    }

    private static String codeIn(JsonObject object) {
        for (String key : CODE_KEYS) {
            if (object.has(key) && object.get(key).isJsonPrimitive()) {
                return object.get(key).getAsString();
            }
        }
        return null;
    }

    public static String lookup(Context context, String code, int arrayResId) {
        if (code == null || arrayResId == 0) {
            return null;
        }
        Spanned text = convertErrorCodeToErrorMessage("ErrorCode", code, context.getResources().getStringArray(arrayResId));
        return text == null ? null : text.toString();
    }

    @SuppressWarnings("deprecation")
    public static Spanned convertErrorCodeToErrorMessage(Context context, String code, int arrayResId, int defaultResId) {
        Spanned text = code == null || arrayResId == 0 ? null
                : convertErrorCodeToErrorMessage("ErrorCode", code, context.getResources().getStringArray(arrayResId));
        return text != null ? text : Html.fromHtml(context.getString(defaultResId));
    }

    /**
     * The mapped text of the error result's code, or null when the code has no entry.
     */
    public static Spanned convertErrorCodeToErrorMessage(String tag, Object errorResult, String[] entries) {
        String code = errorResult instanceof String ? (String) errorResult : errorCodeOf(errorResult);
        if (code == null || entries == null) {
            return null;
        }
        for (String entry : entries) {
            int bar = entry.indexOf('|');
            if (bar > 0 && entry.substring(0, bar).trim().equalsIgnoreCase(code.trim())) {
                return fromHtml(entry.substring(bar + 1));
            }
        }
        CLog.w(tag, "no message for error code " + code);
        return null;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String text) {
        return Html.fromHtml(text);
    }

    public static AlertDialog createErrorDialog(Context context, Spanned message, int okResId, int titleResId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(okResId, (d, w) -> d.dismiss())
                .create();
    }

    /**
     * Shows the error text (and title from the title array, if any) in the error layout.
     */
    public void showError(Context context, Object response, RelativeLayout errorLayout, TextView errorHeader,
                          TextView errorMessage, int codeArrayResId, int defaultResId, int titleArrayResId) {
        String code = errorCodeOf(response);
        CLog.w(mTag, "showing error code=" + code);
        errorMessage.setText(convertErrorCodeToErrorMessage(context, code, codeArrayResId, defaultResId));
        String title = lookup(context, code, titleArrayResId);
        if (errorHeader != null) {
            errorHeader.setText(title != null ? title : "");
            errorHeader.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void showErrorInDialog(Context context, Object response, int codeArrayResId, int okResId,
                                  int titleResId, int defaultResId) {
        showErrorInDialog(context, response, mTag, codeArrayResId, okResId, titleResId, defaultResId);
    }

    public static void showErrorInDialog(Context context, Object error, String tag, int codeArrayResId,
                                         int okResId, int titleResId, int defaultResId) {
        String code = errorCodeOf(error);
        CLog.w(tag, "error dialog code=" + code);
        createErrorDialog(context, convertErrorCodeToErrorMessage(context, code, codeArrayResId, defaultResId),
                okResId, titleResId).show();
    }
}
