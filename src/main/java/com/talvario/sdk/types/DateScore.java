package com.talvario.sdk.types;

import java.util.Date;

public class DateScore {
    public Date date;
    public double score;
}
