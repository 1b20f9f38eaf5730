package com.talvario.sdk.tuple;

import java.util.Objects;

/** Battery state from the sticky battery intent. */
public class BatteryTuple {
    public final int level;
    public final int health;
    public final int plugged;
    public final int scale;
    public final boolean present;
    public final int status;
    public final String technology;
    public final int temperature;
    public final int voltage;
    public final boolean low;
    public final boolean powerSave;

    public BatteryTuple(int level, int health, int plugged, int scale, boolean present, int status, String technology,
                        int temperature, int voltage, boolean low, boolean powerSave) {
        this.level = level;
        this.health = health;
        this.plugged = plugged;
        this.scale = scale;
        this.present = present;
        this.status = status;
        this.technology = technology;
        this.temperature = temperature;
        this.voltage = voltage;
        this.low = low;
        this.powerSave = powerSave;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatteryTuple)) return false;
        BatteryTuple t = (BatteryTuple) o;
        return level == t.level && health == t.health && plugged == t.plugged && scale == t.scale
                && present == t.present && status == t.status && temperature == t.temperature
                && voltage == t.voltage && low == t.low && powerSave == t.powerSave
                && Objects.equals(technology, t.technology);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, health, plugged, scale, present, status, technology, temperature, voltage, low, powerSave);
    }

    @Override
    public String toString() {
        return "BatteryTuple{level=" + level + ", plugged=" + plugged + ", status=" + status + ", temperature="
                + temperature + ", voltage=" + voltage + ", low=" + low + ", powerSave=" + powerSave + '}';
    }
}
