/*
 * Integer view identifiers held as compile-time constants. CheapFragment passes the d_cheap__
 * entries to findViewById after inflating its layout, and the code here reads no other entry.
 * Because these are static final ints, javac copies their values into every class that reads them,
 * so a changed value takes effect only after those classes are recompiled.
 */
package app.network;

public final class CheapIds
{
    /**
     * Entries are sorted by name, and their values rise in the same order with gaps. The sort is
     * by string, so custom_action_10 comes before custom_action_2.
     */
    public static final int accessibility_action_clickable_span = 0x7f0a001b;
    public static final int accessibility_custom_action_0 = 0x7f0a001c;
    public static final int accessibility_custom_action_1 = 0x7f0a001d;
    public static final int accessibility_custom_action_10 = 0x7f0a001e;
    public static final int accessibility_custom_action_11 = 0x7f0a001f;
    public static final int accessibility_custom_action_12 = 0x7f0a0020;
    public static final int accessibility_custom_action_13 = 0x7f0a0021;
    public static final int accessibility_custom_action_14 = 0x7f0a0022;
    public static final int accessibility_custom_action_15 = 0x7f0a0023;
    public static final int accessibility_custom_action_16 = 0x7f0a0024;
    public static final int accessibility_custom_action_17 = 0x7f0a0025;
    public static final int accessibility_custom_action_18 = 0x7f0a0026;
    public static final int accessibility_custom_action_19 = 0x7f0a0027;
    public static final int accessibility_custom_action_2 = 0x7f0a0028;
    public static final int accessibility_custom_action_20 = 0x7f0a0029;
    public static final int accessibility_custom_action_21 = 0x7f0a002a;
    public static final int accessibility_custom_action_22 = 0x7f0a002b;
    public static final int accessibility_custom_action_23 = 0x7f0a002c;
    public static final int accessibility_custom_action_24 = 0x7f0a002d;
    public static final int accessibility_custom_action_25 = 0x7f0a002e;
    public static final int accessibility_custom_action_26 = 0x7f0a002f;
    public static final int accessibility_custom_action_27 = 0x7f0a0030;
    public static final int accessibility_custom_action_28 = 0x7f0a0031;
    public static final int accessibility_custom_action_29 = 0x7f0a0032;
    public static final int accessibility_custom_action_3 = 0x7f0a0033;
    public static final int accessibility_custom_action_30 = 0x7f0a0034;
    public static final int accessibility_custom_action_31 = 0x7f0a0035;
    public static final int accessibility_custom_action_4 = 0x7f0a0036;
    public static final int accessibility_custom_action_5 = 0x7f0a0037;
    public static final int accessibility_custom_action_6 = 0x7f0a0038;
    public static final int accessibility_custom_action_7 = 0x7f0a0039;
    public static final int accessibility_custom_action_8 = 0x7f0a003a;
    public static final int accessibility_custom_action_9 = 0x7f0a003b;
    public static final int action_container = 0x7f0a005f;
    public static final int action_divider = 0x7f0a0061;
    public static final int action_image = 0x7f0a0062;
    public static final int action_text = 0x7f0a0068;
    public static final int actions = 0x7f0a0069;
    public static final int async = 0x7f0a007a;
    public static final int blocking = 0x7f0a007e;
    public static final int center = 0x7f0a0095;
    public static final int centerCrop = 0x7f0a0096;
    public static final int centerInside = 0x7f0a0097;
    public static final int chronometer = 0x7f0a009f;
    /**
     * Read by CheapFragment.onCreateView, so each must exist in the inflated layout. Otherwise
     * findViewById returns null, and the later call on that field throws inside onViewCreated's
     * try block, where it is logged.
     */
    public static final int d_cheap__cmd__main = 0x7f0a00c6;
    public static final int d_cheap__drawee = 0x7f0a00c7;
    /**
     * Shares its name with a constant in CheapLayouts but holds a different value. Inflation uses
     * the CheapLayouts constant, and the code here never reads this one.
     */
    public static final int d_cheap__fragment__cheap = 0x7f0a00c8;
    public static final int d_cheap__text__subtitle = 0x7f0a00c9;
    public static final int d_cheap__text__title = 0x7f0a00ca;
    public static final int dialog_button = 0x7f0a00d4;
    public static final int fitBottomStart = 0x7f0a0126;
    public static final int fitCenter = 0x7f0a0127;
    public static final int fitEnd = 0x7f0a0128;
    public static final int fitStart = 0x7f0a0129;
    public static final int fitXY = 0x7f0a012b;
    public static final int focusCrop = 0x7f0a012f;
    public static final int forever = 0x7f0a0131;
    public static final int fragment_container_view_tag = 0x7f0a0159;
    public static final int icon = 0x7f0a0161;
    public static final int icon_group = 0x7f0a0162;
    public static final int info = 0x7f0a017f;
    public static final int italic = 0x7f0a0180;
    public static final int line1 = 0x7f0a0186;
    public static final int line3 = 0x7f0a0187;
    public static final int none = 0x7f0a01bc;
    public static final int normal = 0x7f0a01bd;
    public static final int notification_background = 0x7f0a01be;
    public static final int notification_main_column = 0x7f0a01bf;
    public static final int notification_main_column_container = 0x7f0a01c0;
    public static final int right_icon = 0x7f0a01dc;
    public static final int right_side = 0x7f0a01dd;
    public static final int tag_accessibility_actions = 0x7f0a0217;
    public static final int tag_accessibility_clickable_spans = 0x7f0a0218;
    public static final int tag_accessibility_heading = 0x7f0a0219;
    public static final int tag_accessibility_pane_title = 0x7f0a021a;
    public static final int tag_screen_reader_focusable = 0x7f0a021e;
    public static final int tag_transition_group = 0x7f0a0220;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0221;
    public static final int tag_unhandled_key_listeners = 0x7f0a0222;
    public static final int text = 0x7f0a0226;
    public static final int text2 = 0x7f0a0227;
    public static final int time = 0x7f0a024d;
    public static final int title = 0x7f0a024e;
    /**
     * Values must stay unique within this class so that each findViewById lookup names one view.
     */
    public static final int visible_removing_fragment_view_tag = 0x7f0a0266;
}
