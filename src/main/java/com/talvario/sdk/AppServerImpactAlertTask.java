/*
 * Sends an impact alert to the server's impact-alert path in a single attempt and counts any reply
 * that parses as JSON as a success. The two constructors differ only in which alert variant is the
 * request and in the request type handed to the base task. The reply is parsed into an org.json
 * JSONObject rather than a Gson-mapped type. Before sending, postProcessJson can splice the
 * alert's ticks into the serialized body, but only when the alert has ticks and the internal
 * configuration enables tick reporting.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServerImpactAlertTask extends AppServerTask<ImpactAlert, JSONObject> {

    public AppServerImpactAlertTask(Context context, ImpactAlertPhone index) {
        // The response type is given here as a Class, while the tag constructor gives it as a
        // TypeToken, though both name JSONObject.
        super(context, index, new TypeToken<ImpactAlertPhone>() {}.getType(), JSONObject.class, TAG);
    }

    public AppServerImpactAlertTask(Context context, ImpactAlertTag index) {
        super(context, index, new TypeToken<ImpactAlertTag>() {}.getType(), new TypeToken<JSONObject>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerImpactAlertTask";

    @Override
    public String getPath() {
        return "/mobile/v3/impact_alert";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        CLog.v(TAG, "handleNetworkError");
    }

    @Override
    public NetworkResultStatus handleResult(JSONObject r) {
        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public int getRequestAttempts() {
        return 1;   //call once
    }


    @Override
    public JSONObject deserializeResponse(String json) {
        // JSONException is a checked exception, so it is rethrown as Gson's unchecked
        // JsonParseException, which keeps it as the cause.
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public String postProcessJson(String json, ImpactAlert alert) {
        // Both conditions must hold or the JSON is returned unchanged. Example: body {"id":1} with
        // ticks 5 becomes {"id":1, "ticks": 5 }, with ticks written in their string form.
        if (alert.ticks != null && InternalConfiguration.get().isImpactAlertReportTicksMode()) {
            // insert the ticks before the closing brace of the serialized object
            int endBracket = json.lastIndexOf('}');
            // Precondition: the body must contain a '}', because lastIndexOf returns -1 otherwise
            // and substring(0, -1) throws.
            StringBuilder bldr = new StringBuilder(json.substring(0, endBracket));
            bldr.append(", \"ticks\": ");
            bldr.append(alert.ticks);
            bldr.append(" }");
            json = bldr.toString();
        }
        return json;
    }

}
