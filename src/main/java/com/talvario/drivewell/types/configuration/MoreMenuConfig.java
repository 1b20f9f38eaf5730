package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;

/**
 * Fragment tags allowed in the More menu. No list means every item is allowed.
 */
public class MoreMenuConfig extends ConfigurableContainer {
    @SerializedName("items")
    public List<String> items;

    public HashSet<String> getItemSet() {
        return items == null ? null : new HashSet<>(items);
    }
}
