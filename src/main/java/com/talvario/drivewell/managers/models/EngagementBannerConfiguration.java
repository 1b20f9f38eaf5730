/*
 * Holds the display settings of one engagement banner, read from JSON by Gson through the names in
 * the SerializedName annotations. The class has only the implicit no-argument constructor, so Gson
 * runs the field initializers and any key absent from the JSON keeps its default, such as the
 * "dash" screen list, an orange background and white text. configKey carries no annotation, so
 * Gson matches it only by its own field name, and setConfigKey lets code fill it after parsing.
 */
package com.talvario.drivewell.managers.models;

import com.google.gson.annotations.SerializedName;

public class EngagementBannerConfiguration {

    /**
     * Default lists the single screen "dash"; getScreens returns this same array, so a caller that
     * changes its elements changes the configuration.
     */
    @SerializedName("screens")
    public String[] screens = {"dash"};

    /**
     * Icon and text fields hold keys, not display content, and default to empty strings.
     */
    @SerializedName("icon")
    public String iconKey = "";

    /**
     * Colors are kept as hex strings exactly as received; nothing here checks their format.
     */
    @SerializedName("bg_color")
    public String backgroundColor = "#AD6500";

    @SerializedName("text_color")
    public String textColor = "#FFFFFF";

    @SerializedName("text")
    public String textKey = "";

    /**
     * Numeric settings are boxed Integers, so an explicit JSON null replaces the default with null
     * and the matching getter can then return null.
     */
    @SerializedName("text_size")
    public Integer textSize = 15;

    @SerializedName("text_alignment")
    public String textAlignment = "left";

    @SerializedName("min_lines")
    public Integer minLines = 2;

    @SerializedName("max_lines")
    public Integer maxLines = 4;

    /**
     * Default priority is 0 when the JSON gives none.
     */
    @SerializedName("priority")
    public Integer priority = 0;

    @SerializedName("title_text")
    public String titleTextKey = "";

    @SerializedName("title_text_size")
    public Integer titleTextSize = 18;

    /**
     * Left null until setConfigKey is called or JSON supplies a "configKey" field.
     */
    public String configKey;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getIconKey() {
        return iconKey;
    }

    public Integer getMaxLines() {
        return maxLines;
    }

    public Integer getMinLines() {
        return minLines;
    }

    public Integer getPriority() {
        return priority;
    }

    public String[] getScreens() {
        return screens;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextKey() {
        return textKey;
    }

    public Integer getTextSize() {
        return textSize;
    }

    public String getTitleTextKey() {
        return titleTextKey;
    }

    public Integer getTitleTextSize() {
        return titleTextSize;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setConfigKey(String key) {
        this.configKey = key;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public void setMaxLines(Integer maxLines) {
        this.maxLines = maxLines;
    }

    public void setMinLines(Integer minLines) {
        this.minLines = minLines;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setScreens(String[] screens) {
        this.screens = screens;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
    }

    public void setTitleTextKey(String titleTextKey) {
        this.titleTextKey = titleTextKey;
    }

    public void setTitleTextSize(Integer titleTextSize) {
        this.titleTextSize = titleTextSize;
    }
}
