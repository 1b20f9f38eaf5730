package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * Error body of the app server, e.g. {"error_code":"NOT_AUTHORIZED","error_message":"..."}.
 * httpCode is not part of the body; callers set it from the response status.
 * Read and written through JsonMapper, because gson cannot reflect on Throwable's own fields.
 */
@JsonAdapter(AppServerResponseException.JsonMapper.class)
public class AppServerResponseException extends NetworkException {
    public AppServerErrorCode errorCode;
    public AppServerErrorInfo errorInfo;
    public String errorMessage;
    public String errorDetail;

    public AppServerResponseException(int httpCode, AppServerErrorCode errorCode, AppServerErrorInfo errorInfo,
                                      String errorMessage, String errorDetail) {
        super(httpCode);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String getMessage() {
        return "httpCode=" + httpCode + " errorCode=" + errorCode + " errorMessage=" + errorMessage;
    }

    @Override
    public String toString() {
        return "AppServerResponseException[" + getMessage() + " errorDetail=" + errorDetail + "]";
    }

    public static class JsonMapper implements JsonDeserializer<AppServerResponseException>,
            JsonSerializer<AppServerResponseException> {

        // snake_case keys as the app server sends them; camelCase accepted too
        private static JsonElement get(JsonObject o, String snake, String camel) {
            JsonElement e = o.get(snake);
            if (e == null) {
                e = o.get(camel);
            }
            return (e == null || e.isJsonNull()) ? null : e;
        }

        @Override
        public AppServerResponseException deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw new JsonParseException("Error body is not an object: " + json);
            }
            JsonObject o = json.getAsJsonObject();
            JsonElement code = get(o, "error_code", "errorCode");
            JsonElement info = get(o, "error_info", "errorInfo");
            JsonElement message = get(o, "error_message", "errorMessage");
            JsonElement detail = get(o, "error_detail", "errorDetail");
            return new AppServerResponseException(0,
                    code == null ? null : new AppServerErrorCodeDeserializer().deserialize(code, AppServerErrorCode.class, context),
                    info == null ? null : context.<AppServerErrorInfo>deserialize(info, AppServerErrorInfo.class),
                    message == null ? null : message.getAsString(),
                    detail == null ? null : detail.getAsString());
        }

        @Override
        public JsonElement serialize(AppServerResponseException src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("error_code", src.errorCode == null ? null : src.errorCode.name());
            if (src.errorInfo != null) {
                o.add("error_info", context.serialize(src.errorInfo));
            }
            o.addProperty("error_message", src.errorMessage);
            o.addProperty("error_detail", src.errorDetail);
            return o;
        }
    }
}
