/*
 * Holds int identifiers as static final constants initialized with literals, so Java inlines each
 * value into every class that reads it; changing one takes effect only once the reading classes
 * are recompiled.
 */
package app.transition;

public final class ResourceIds {
    public static final int action_divider = 0x7f0b0049;
    public static final int action_image = 0x7f0b004d;
    public static final int action_text = 0x7f0b0055;
    public static final int actions = 0x7f0b0056;
    public static final int async = 0x7f0b0071;
    public static final int blocking = 0x7f0b0099;
    public static final int chronometer = 0x7f0b00e9;
    public static final int forever = 0x7f0b0215;
    public static final int icon = 0x7f0b025a;
    public static final int icon_group = 0x7f0b025c;
    public static final int info = 0x7f0b0272;
    public static final int italic = 0x7f0b0288;
    public static final int line1 = 0x7f0b02e6;
    public static final int line3 = 0x7f0b02e7;
    public static final int normal = 0x7f0b036d;
    public static final int notification_background = 0x7f0b036f;
    public static final int notification_main_column = 0x7f0b0370;
    public static final int notification_main_column_container = 0x7f0b0371;
    public static final int right_icon = 0x7f0b043a;
    public static final int right_side = 0x7f0b043b;
    public static final int text = 0x7f0b0539;
    public static final int text2 = 0x7f0b053a;
    public static final int time = 0x7f0b0550;
    public static final int title = 0x7f0b0560;
    
    /**
     * Each constant used as a tag key must stay distinct from the others set on the same view,
     * since equal keys share one tag slot.
     */
    public static final int tag_transition_group = 0x7f0b052b;
    public static final int tag_unhandled_key_event_manager = 0x7f0b052c;
    public static final int tag_unhandled_key_listeners = 0x7f0b052d;

    public static final int ghost_view = 0x7f0b0221;
    public static final int parent_matrix = 0x7f0b0387;
    public static final int save_image_matrix = 0x7f0b044c;
    public static final int save_non_transition_alpha = 0x7f0b044d;
    public static final int save_scale_type = 0x7f0b044e;
    public static final int transition_layout_save = 0x7f0b057d;
    public static final int transition_position = 0x7f0b057e;
    public static final int transition_transform = 0x7f0b0580;
    public static final int action_container = 0x7f0b0047;
    public static final int transition_scene_layoutid_cache = 0x7f0b057f;
    /**
     * TransitionHelper uses this as the key when it clears the scene root's current-scene tag;
     * View.setTag(int, Object) throws IllegalArgumentException for a key that is not a resource
     * id, so a value used this way must stay a valid id.
     */
    public static final int transition_current_scene = 0x7f0b057c;

}
