/*
 * Layout resource identifiers held as compile-time int constants. CheapFragment.onCreateView
 * inflates d_cheap__fragment__cheap, and the code here reads no other entry.
 */
package app.network;

public final class CheapLayouts
{
    public static final int custom_dialog = 0x7f0d003d;
    /**
     * Not interchangeable with the same-named constant in CheapIds, which holds a different value.
     */
    public static final int d_cheap__fragment__cheap = 0x7f0d003e;
    public static final int notification_action = 0x7f0d00ad;
    public static final int notification_action_tombstone = 0x7f0d00ae;
    public static final int notification_template_custom_big = 0x7f0d00b5;
    public static final int notification_template_icon_group = 0x7f0d00b6;
    public static final int notification_template_part_chronometer = 0x7f0d00ba;
    public static final int notification_template_part_time = 0x7f0d00bb;
}
