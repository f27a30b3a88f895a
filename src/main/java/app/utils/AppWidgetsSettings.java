package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import d.sp.simplesettings.SimpleSettingsProvider;

/**
 * Per-widget settings. Every per-widget key must start with the widget id and a dot, or
 * buildDeleteOperation will not remove it.
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider {


    private static final Class<? extends SimpleSettingsProvider> settingsClass = AppWidgetsSettings.class;

    public static void setRadioChannelId(Context context, int appWidgetId, long radioChannelId) {
        SimpleSettingsProvider.a_2.a(context, settingsClass,
                d.sp.f.c_2.a('.', new Object[]{appWidgetId, "radio_channel_id"}),
                Long.valueOf(radioChannelId));
    }

    /**
     * Returns -1 when no channel has been stored for this widget.
     */
    public static long getRadioChannelId(Context context, int appWidgetId) {
        return SimpleSettingsProvider.a_2.a(context, settingsClass,
                d.sp.f.c_2.a('.', new Object[]{appWidgetId, "radio_channel_id"}), -1L);
    }

    @Override
    protected String a() {
        return "app-widgets-settings.sqlite";
    }

    public static ContentProviderOperation buildDeleteOperation(Context context,
            int appWidgetId) {
        Uri settingsUri = d.sp.b_2.a(context, AppWidgetsSettings.class,
                SimpleSettingsProvider.a_2.class);
        // For widget 7 the pattern is '7.%'. That matches keys starting with "7." but not "17.",
        // because LIKE without a leading % is anchored at the start.
        return d.sp.f.a_2.a(settingsUri,
                d.sp.f.c_2.a(new Object[]{
                        "key",
                        "LIKE",
                        "'" + appWidgetId + ".%'"})
        ).build();
    }

}
