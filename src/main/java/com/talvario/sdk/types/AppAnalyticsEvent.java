package com.talvario.sdk.types;

/**
 * One app analytics event as pushed to the filter engine's "app_events" list.
 */
public class AppAnalyticsEvent {
    public final String category;
    public final String action;
    public final String label;
    public final Integer value;
    public final Integer uiSessionId;
    public final long ts;

    /**
     * @throws AppAnalyticsException when the event has no name
     */
    public AppAnalyticsEvent(AppAnalyticsScreen screen, String action, String label, Integer value,
                             Integer uiSessionId, long ts) throws AppAnalyticsException {
        if (action == null || action.isEmpty()) {
            throw new AppAnalyticsException("event without action, screen=" + (screen == null ? null : screen.getCategory()));
        }
        this.category = screen == null ? null : screen.getCategory();
        this.action = action;
        this.label = label;
        this.value = value;
        this.uiSessionId = uiSessionId;
        this.ts = ts;
    }
}
