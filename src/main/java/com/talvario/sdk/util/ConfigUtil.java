package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.google.gson.Gson;

import app.text.TextHelper;
import com.google.gson.JsonObject;

public class ConfigUtil {
    public static final String TAG = "ConfigUtil";

    /**
     * Logs the config whether or not it parses. False only reports that it could not be parsed as
     * JsonObject.
     */
    public static boolean validateFeJsonConfigString(String config) {
        boolean status = false;
        try {
            new Gson().fromJson(config, JsonObject.class);
            status = true;
        } catch (Exception e) {
            CLog.e(TAG, String.format("Invalid filterengine json %s. Still passing onto FE. error:", config), e);
        }
        TextHelper.logInfoStrings("Passing to filterengine the following filterengine config json: ", config, TAG, null, null);
        return status;
    }
}
