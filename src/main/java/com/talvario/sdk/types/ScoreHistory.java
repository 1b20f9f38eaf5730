package com.talvario.sdk.types;

import java.util.ArrayList;

/**
 * A named score series (e.g. overall) over dates.
 */
public class ScoreHistory {
    public String name;
    public ArrayList<DateScore> data;
}
