package com.talvario.drivewell.api.database;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.WaypointV1;

import java.util.Date;
import java.util.List;

/**
 * Room converters of TripsDb: dates as epoch millis, nested objects as JSON text.
 */
public class Converters {
    /**
     * Dates inside the JSON text are stored as epoch millis.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    @TypeConverter
    public static String fromPosition(DateTimePosition position) {
        return position == null ? null : GSON.toJson(position);
    }

    @TypeConverter
    public static DateTimePosition toPosition(String json) {
        return json == null ? null : GSON.fromJson(json, DateTimePosition.class);
    }

    @TypeConverter
    public static String fromEvents(List<EventV1> events) {
        return events == null ? null : GSON.toJson(events);
    }

    @TypeConverter
    public static List<EventV1> toEvents(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<EventV1>>() {
        }.getType());
    }

    @TypeConverter
    public static String fromWayPoints(List<WaypointV1> wayPoints) {
        return wayPoints == null ? null : GSON.toJson(wayPoints);
    }

    @TypeConverter
    public static List<WaypointV1> toWayPoints(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<WaypointV1>>() {
        }.getType());
    }
}
