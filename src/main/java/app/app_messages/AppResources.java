/*
 * Holds integer resource identifiers that the downloader passes to Context.getString for the group
 * and channel names.
 */
package app.app_messages;

public final class AppResources {
    public static final int dl_app_messages__app_group_code_name = 2131886164;
    public static final int dl_app_messages__notification_channel_name = 2131886165;


    public static final int status_bar_notification_info_overflow = 2131886474;
}
