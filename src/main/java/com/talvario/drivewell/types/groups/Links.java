package com.talvario.drivewell.types.groups;

/**
 * The "_links" object of a v1 API resource.
 */
public class Links {
    public String self;
    public String detail;
}
