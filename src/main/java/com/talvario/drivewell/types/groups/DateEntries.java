package com.talvario.drivewell.types.groups;

/**
 * App-usage record: number of app opens on one day ("yyyy-MM-dd").
 */
public class DateEntries {
    public String date;
    public int count;

    public DateEntries(String date, int count) {
        this.date = date;
        this.count = count;
    }
}
