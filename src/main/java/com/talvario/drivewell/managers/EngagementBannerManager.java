/*
 * Builds engagement banners from remote configuration values. The constructor parses one JSON
 * configuration for each string resource key and fills unset fields from resource defaults. It
 * then clamps the line counts and keeps each result in a map keyed by resource id.
 * getFragmentBanners picks the configurations that list a screen name and orders them by priority.
 * getBannerView inflates a layout, applies one configuration to it, and resolves title, body text
 * and icon through marketing materials.
 */
package com.talvario.drivewell.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.managers.models.EngagementBannerConfiguration;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngagementBannerManager {
    public static String TAG = "EngagementBannerManager";
    /**
     * Keyed by the string resource ids passed in configKeys. A key whose value could not be turned
     * into a configuration maps to null rather than being absent.
     */
    public final Map<Integer, EngagementBannerConfiguration> bannerConfigurations;

    public EngagementBannerManager(DwApp context, List<Integer> configKeys) {
        bannerConfigurations = readConfiguration(context, configKeys);
    }

    /**
     * Returns a new map with one entry per distinct key. If a key is repeated in configKeys, the
     * later parse replaces the earlier one.
     */
    private Map<Integer, EngagementBannerConfiguration> readConfiguration(Context c, List<Integer> configKeys) {
        Map<Integer, EngagementBannerConfiguration> bannerConfigurations = new HashMap<>();
        Resources r = c.getResources();

        // Defaults are read once before the loop and shared by every configuration that leaves the
        // matching field unset.
        String[] defaultScreens = r.getStringArray(R.array.default_banner_screens_array);
        String defaultBackgroundColorHexValue = r.getString(R.string.default_banner_bg_color_hex_value);
        String defaultTextColorHexValue =  r.getString(R.string.default_banner_text_color_hex_value);
        String defaultTextAlignment =  r.getString(R.string.default_banner_text_alignment);
        int defaultTextSize = r.getInteger(R.integer.default_banner_text_size);
        int defaultMinLines = r.getInteger(R.integer.default_banner_min_lines);
        int defaultMaxLines = r.getInteger(R.integer.default_banner_max_lines);
        int defaultPriority = r.getInteger(R.integer.default_banner_priority);
        int defaultTitleTextSize = r.getInteger(R.integer.default_banner_title_text_size);

        for (int key : configKeys) {
            String keyName = c.getString(key);
            // The empty-string fallback means an unset config name reaches Gson as empty input,
            // which yields null instead of a configuration.
            String configValue = ConfigUtils.getConfigValue(keyName, "");
            EngagementBannerConfiguration engagementBannerConfiguration = null;
            try {
                Gson gson = new Gson();
                engagementBannerConfiguration = gson.fromJson(configValue, new TypeToken<EngagementBannerConfiguration>(){}.getType());
            } catch(Exception e) {
                CLog.e(TAG, "Unable to parse banner configuration for key " + keyName, e);
            }
            // Null results are still stored, so every requested key has an entry;
            // getFragmentBanners skips the null ones.
            if (engagementBannerConfiguration == null) {
                bannerConfigurations.put(key, engagementBannerConfiguration);
            } else {
                if (engagementBannerConfiguration.getScreens().length == 0) {
                    engagementBannerConfiguration.setScreens(defaultScreens);
                }

                if (TextUtils.isEmpty(engagementBannerConfiguration.getBackgroundColor())) {
                    engagementBannerConfiguration.setBackgroundColor(defaultBackgroundColorHexValue);
                }

                if (TextUtils.isEmpty(engagementBannerConfiguration.getTextColor())) {
                    engagementBannerConfiguration.setTextColor(defaultTextColorHexValue);
                }

                if (TextUtils.isEmpty(engagementBannerConfiguration.getTextAlignment())) {
                    engagementBannerConfiguration.setTextAlignment(defaultTextAlignment);
                }

                if (engagementBannerConfiguration.getTextSize() == null) {
                    engagementBannerConfiguration.setTextSize(defaultTextSize);
                }

                if (engagementBannerConfiguration.getMinLines() == null) {
                    engagementBannerConfiguration.setMinLines(defaultMinLines);
                }

                if (engagementBannerConfiguration.getMaxLines() == null) {
                    engagementBannerConfiguration.setMaxLines(defaultMaxLines);
                }

                if (engagementBannerConfiguration.getPriority() == null) {
                    engagementBannerConfiguration.setPriority(defaultPriority);
                }

                if (engagementBannerConfiguration.getTitleTextSize() == null) {
                    engagementBannerConfiguration.setTitleTextSize(defaultTitleTextSize);
                }

                // Clamping runs after defaults are applied, so it also corrects bad resource
                // defaults. For example, minLines 0 becomes 1, and minLines 3 with maxLines 2
                // raises maxLines to 3, so the TextView never gets a maximum below its minimum.
                if (engagementBannerConfiguration.getMinLines() < 1) {
                    engagementBannerConfiguration.setMinLines(1);
                }

                if (engagementBannerConfiguration.getMaxLines() < engagementBannerConfiguration.getMinLines()) {
                    engagementBannerConfiguration.setMaxLines(engagementBannerConfiguration.getMinLines());
                }

                // The configuration records the resolved config name, not the resource id.
                engagementBannerConfiguration.setConfigKey(c.getString(key));

                bannerConfigurations.put(key, engagementBannerConfiguration);
            }
        }
        return bannerConfigurations;
    }

    public Map<Integer, EngagementBannerConfiguration> getBannerConfigurations() {
        return bannerConfigurations;
    }

    /**
     * Any view lookup may return null, so layouts without a title, icon or body view are accepted
     * and those steps are skipped. Title and icon are only ever made visible here, never hidden.
     * Colors, alignment and line limits are applied before the body text is set.
     */
    public View getBannerView(Context context, EngagementBannerConfiguration configuration, int layoutResourceId) {
        View bannerView = View.inflate(context, layoutResourceId, null);
        ImageView bannerIconImageView = (ImageView)bannerView.findViewById(R.id.banner_icon);
        TextView bannerTitleTextView = (TextView)bannerView.findViewById(R.id.banner_title_text);
        TextView bannerTextView = (TextView)bannerView.findViewById(R.id.banner_text);

        //Setting title text
        if (!TextUtils.isEmpty(configuration.getTitleTextKey()) && bannerTitleTextView != null) {
            setText(context, configuration.getTitleTextKey(), configuration.getTitleTextSize(), bannerTitleTextView);
            // The title is made visible whenever a title key is set, even when setText finds no
            // marketing text and leaves the view's existing text in place.
            bannerTitleTextView.setVisibility(View.VISIBLE);
        }

        //Setting the banner icon
        if (!TextUtils.isEmpty(configuration.getIconKey()) && bannerIconImageView != null) {
            String iconUrl = getImageUrl(context, configuration.getIconKey());
            // An icon key that resolves to no material gives an empty URL, so no image request is
            // made and the icon keeps its layout visibility.
            if (!iconUrl.equals("")) {
                Picasso picasso = Picasso.with(context);
                // fit() sizes the image to the view's measured bounds and centerInside() scales it
                // without cropping. The null callback means the outcome of the load is not
                // observed.
                picasso.setIndicatorsEnabled(false);
                RequestCreator requestCreator = picasso.load(iconUrl);
                requestCreator.fit();
                requestCreator.centerInside();
                requestCreator.into(bannerIconImageView, null);
                bannerIconImageView.setVisibility(View.VISIBLE);
            }
        }

        //Set background color
        if (!TextUtils.isEmpty(configuration.getBackgroundColor())) {
            // An unparseable hex value falls back to the color resource, not to the string default
            // that readConfiguration used.
            bannerView.setBackgroundColor(getColor(configuration.getBackgroundColor(),
                    context.getResources().getColor(R.color.default_banner_background_color)));
        }
        if (!TextUtils.isEmpty(configuration.getTextColor()) && bannerTextView != null) {
            bannerTextView.setTextColor(getColor(configuration.getTextColor(),
                    context.getResources().getColor(R.color.default_banner_text_color)));
        }
        // The title reuses the body text color and alignment; the configuration has no separate
        // title color.
        if (!TextUtils.isEmpty(configuration.getTextColor()) && bannerTitleTextView != null) {
            bannerTitleTextView.setTextColor(getColor(configuration.getTextColor(),
                    context.getResources().getColor(R.color.default_banner_text_color)));
        }
        if (!TextUtils.isEmpty(configuration.getTextAlignment()) && bannerTextView != null) {
            // Vertical centering is always kept and only the horizontal part comes from the
            // configuration, so "center" gives CENTER_VERTICAL | CENTER.
            bannerTextView.setGravity(Gravity.CENTER_VERTICAL | getGravityFromString(configuration.getTextAlignment()));
        }
        if (!TextUtils.isEmpty(configuration.getTextAlignment()) && bannerTitleTextView != null) {
            bannerTitleTextView.setGravity(Gravity.CENTER_VERTICAL | getGravityFromString(configuration.getTextAlignment()));
        }
        if (configuration.getMinLines() != null && bannerTextView != null) {
            bannerTextView.setMinLines(configuration.getMinLines());
        }
        if (configuration.getMaxLines() != null && bannerTextView != null) {
            bannerTextView.setMaxLines(configuration.getMaxLines());
            // Text beyond maxLines is cut off with an ellipsis at the end.
            bannerTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        //Setting banner text
        if (!TextUtils.isEmpty(configuration.getTextKey()) && bannerTextView != null) {
            setText(context, configuration.getTextKey(), configuration.getTextSize(), bannerTextView);
        }

        return bannerView;
    }

    /**
     * Returns a new list on each call, and an empty screen name returns an empty list without
     * scanning. The sort is ascending, so a banner with priority 1 comes before one with priority
     * 5.
     */
    public List<EngagementBannerConfiguration> getFragmentBanners(String screenName) {
        List<EngagementBannerConfiguration> engagementBannerConfigurations = new ArrayList<>();
        if (screenName.isEmpty()) {
            return engagementBannerConfigurations;
        }

        for (EngagementBannerConfiguration config : bannerConfigurations.values()) {
            if (config != null && config.getScreens() != null && Arrays.asList(config.getScreens()).contains(screenName)) {
                engagementBannerConfigurations.add(config);
            }
        }
        Collections.sort(engagementBannerConfigurations, new BannerComparator());
        return engagementBannerConfigurations;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and some color names. It
     * throws IllegalArgumentException for anything else, which is turned into the default here.
     */
    private int getColor(String hexCode, int defaultColor) {
        try {
            return Color.parseColor(hexCode);
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "Encountered exception attempting to parse color string " + hexCode, e);
            return defaultColor;
        }
    }

    /**
     * Matching is case-sensitive, so any value other than "center" or "right", including "left" or
     * "Center", gives START. "right" maps to END, which follows the layout direction rather than a
     * fixed right edge.
     */
    private int getGravityFromString(String gravity) {
        switch(gravity) {
            case "center":
                return Gravity.CENTER;
            case "right":
                return Gravity.END;
            default:
                return Gravity.START;
        }
    }

    /**
     * Returns an empty string when the key resolves to no marketing material, and getBannerView
     * uses that to skip the image load.
     */
    private String getImageUrl(Context context, String materialKey) {
        MarketingMaterial marketingMaterial = getMarketingMaterial(context, materialKey);
        return marketingMaterial != null ? marketingMaterial.url : "";
    }

    private MarketingMaterial getMarketingMaterial(Context context, String materialKey) {
        return MarketingMaterialsManager.get(context).resolve(materialKey);
    }

    private String getMarketingString(Context context, String materialKey) {
        MarketingMaterial marketingMaterial = getMarketingMaterial(context, materialKey);
        return marketingMaterial != null ? marketingMaterial.html : "";
    }

    /**
     * Resolves the key to HTML, renders it, and applies one size span over the whole text. The
     * size is in dp because the span's second argument is true. Empty HTML leaves the view's text
     * unchanged.
     */
    private void setText(Context context, String marketingString, Integer textSize, TextView textView) {
        String tipString = getMarketingString(context, marketingString);
        if (!TextUtils.isEmpty(tipString)) {
            SpannableString ss = new SpannableString(Html.fromHtml(tipString));
            ss.setSpan(new AbsoluteSizeSpan(textSize, true), 0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Orders by priority ascending by unboxing both values. readConfiguration always fills
     * priority for the configurations it builds.
     */
    public static class BannerComparator implements Comparator<EngagementBannerConfiguration> {
        @Override
        public int compare(EngagementBannerConfiguration left, EngagementBannerConfiguration right) {
            return left.getPriority().compareTo(right.getPriority());
        }
    }
}
