package com.talvario.sdk.cms.types;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Lists the activities the system can detect.
 */
public enum DetectedActivityType {
	/**
	 * The activity can't be detected.
	 */
	UNKNOWN(4),

	/**
	 * The device is in a vehicle, such as a car.
	 */
	IN_VEHICLE(0),

	/**
	 * The device is on a bicycle.
	 */
	ON_BICYCLE(1),

	/**
	 * The device is on a user who is walking or running.
	 */
	ON_FOOT(2),

	/**
	 * The device is still (not moving).
	 */
	STILL(3),

	TILTING(5),
	RUNNING(8),
	WALKING(7),

    /**
     * UNMATCHED marks HMS types with no match. UserActivity also uses it as the starting maxType
     * before any activity is seen.
     */
    UNMATCHED(-1);

	public final int value;

	/**
	 * Filled by the static block below from each constant's value. That block runs after all
	 * constants exist.
	 */
	public static Map<Integer,DetectedActivityType> valuesByCode = new HashMap<>();

	static {
		DetectedActivityType[] values = DetectedActivityType.values();
		for(DetectedActivityType value: values) {
			valuesByCode.put(value.value, value);
		}
	}

	private DetectedActivityType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Build DetectedActivityType from an integer
	 * @param value - code identifying type of activity
	 */
	public static DetectedActivityType valueOf(int value) {
		// Returns null for a code no constant uses, for example 6.
		return valuesByCode.get(value);
	}
}
