package com.talvario.drivewell.types.groups;

import java.io.Serializable;

/**
 * The "_links" object of a v1 API resource.
 */
public class Links implements Serializable {
    public String self;
    public String detail;
}
