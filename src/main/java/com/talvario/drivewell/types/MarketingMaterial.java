package com.talvario.drivewell.types;

import java.util.List;

/**
 * One marketing material: plain text, html, a link or a list of texts.
 */
public class MarketingMaterial {
    public String text;
    public String html;
    public String url;
    public List<String> text_array;

    @Override
    public String toString() {
        return "MarketingMaterial [text=" + text + ", html=" + html + ", url=" + url
                + ", text_array=" + text_array + "]";
    }
}
