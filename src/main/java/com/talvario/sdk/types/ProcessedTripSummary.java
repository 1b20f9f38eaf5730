package com.talvario.sdk.types;

import android.os.Parcel;

import java.util.TimeZone;

/**
 * A scored trip: star ratings (overall and per behaviour), scores, classification and the
 * vehicle it was driven in (may be null).
 */
public class ProcessedTripSummary extends TripSummary {
    public float starRating;
    public float starRatingAccel;
    public float starRatingBrake;
    public float starRatingTurn;
    public float starRatingSpeeding;
    public float starRatingPhoneMotion;
    public float starRatingNight;
    public float starRatingSmoothness;
    public float starRatingAwareness;
    public float starRatingRoads;
    public boolean night;
    public boolean primaryDriver;
    public float passengerStarRating;
    public boolean tagOnly;
    public UserTransportationMode classificationLabel;
    public float score;
    public float passengerScore;
    public DriveStartStopMethod stopReason;
    public Vehicle vehicle;

    public ProcessedTripSummary() {
    }

    public ProcessedTripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz,
                                DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
                                TripState tripState, float starRating, float starRatingAccel, float starRatingBrake,
                                float starRatingTurn, float starRatingSpeeding, float starRatingPhoneMotion,
                                float starRatingNight, float starRatingSmoothness, float starRatingAwareness,
                                float starRatingRoads, boolean night, String tagMacAddress, boolean primaryDriver,
                                float passengerStarRating, boolean tagOnly, UserTransportationMode classificationLabel,
                                float score, float passengerScore, DriveStartStopMethod stopReason, Vehicle vehicle) {
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState, tagMacAddress);
        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
    }

    /**
     * End minus start time; 0 when either is unknown.
     */
    public long getDurationMillis() {
        if (start == null || end == null || start.ts == null || end.ts == null) {
            return 0;
        }
        return end.ts.getTime() - start.ts.getTime();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(new float[]{starRating, starRatingAccel, starRatingBrake, starRatingTurn,
                starRatingSpeeding, starRatingPhoneMotion, starRatingNight, starRatingSmoothness,
                starRatingAwareness, starRatingRoads, passengerStarRating, score, passengerScore});
        dest.writeBooleanArray(new boolean[]{night, primaryDriver, tagOnly});
        dest.writeParcelable(classificationLabel, flags);
        dest.writeParcelable(stopReason, flags);
        dest.writeParcelable(vehicle, flags);
    }

    protected ProcessedTripSummary(Parcel in) {
        super(in);
        float[] f = in.createFloatArray();
        starRating = f[0];
        starRatingAccel = f[1];
        starRatingBrake = f[2];
        starRatingTurn = f[3];
        starRatingSpeeding = f[4];
        starRatingPhoneMotion = f[5];
        starRatingNight = f[6];
        starRatingSmoothness = f[7];
        starRatingAwareness = f[8];
        starRatingRoads = f[9];
        passengerStarRating = f[10];
        score = f[11];
        passengerScore = f[12];
        boolean[] b = in.createBooleanArray();
        night = b[0];
        primaryDriver = b[1];
        tagOnly = b[2];
        classificationLabel = in.readParcelable(UserTransportationMode.class.getClassLoader());
        stopReason = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    public static final Creator<ProcessedTripSummary> CREATOR = new Creator<ProcessedTripSummary>() {
        @Override
        public ProcessedTripSummary createFromParcel(Parcel in) {
            return new ProcessedTripSummary(in);
        }

        @Override
        public ProcessedTripSummary[] newArray(int size) {
            return new ProcessedTripSummary[size];
        }
    };
}
