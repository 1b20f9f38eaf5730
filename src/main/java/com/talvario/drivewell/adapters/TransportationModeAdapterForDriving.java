package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;

import com.talvario.sdk.types.UserTransportationMode;

import java.util.List;

/**
 * The driver modes (top grid) of the trip-label dialog.
 */
public class TransportationModeAdapterForDriving extends TransportationModeAdapter {
    public TransportationModeAdapterForDriving(Context context, List<String> labels, TypedArray icons,
                                               List<UserTransportationMode> modes, boolean isStandardLayout) {
        super(context, labels, icons, modes, isStandardLayout);
    }
}
