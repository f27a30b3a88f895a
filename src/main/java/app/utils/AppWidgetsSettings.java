/*
 * Keeps per-widget settings in a SimpleSettingsProvider subclass with its own database file,
 * storing each widget's radio channel id under a key built from the widget id and
 * "radio_channel_id". buildDeleteOperation produces a batch operation that removes every key for
 * one widget.
 */
package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;

import d.sp.ProviderUris;
import d.sp.simplesettings.SimpleSettingsProvider;

public final class AppWidgetsSettings extends SimpleSettingsProvider {


    private static final Class<? extends SimpleSettingsProvider> settingsClass = AppWidgetsSettings.class;

    public static void setRadioChannelId(Context context, int appWidgetId, long radioChannelId) {
        SimpleSettingsProvider.Settings.putObjectForClass(context, settingsClass,
                TextJoiner.joinWithChar('.', new Object[]{appWidgetId, "radio_channel_id"}),
                Long.valueOf(radioChannelId));
    }

    /**
     * Returns -1 when the widget has no channel stored.
     */
    public static long getRadioChannelId(Context context, int appWidgetId) {
        return SimpleSettingsProvider.Settings.getLongForClass(context, settingsClass,
                TextJoiner.joinWithChar('.', new Object[]{appWidgetId, "radio_channel_id"}), -1L);
    }

    @Override
    protected String getDatabaseName() {
        return "app-widgets-settings.sqlite";
    }

    /**
     * Deletes rows whose key matches the LIKE pattern for the widget id followed by ".%"; for
     * widget 7 that is '7.%', which matches keys beginning "7." but not "17.".
     */
    public static ContentProviderOperation buildDeleteOperation(Context context,
            int appWidgetId) {
        Uri settingsUri = ProviderUris.getContentUri(context, AppWidgetsSettings.class,
                SimpleSettingsProvider.Settings.class);
        return OperationBuilders.newDeleteWhere(settingsUri,
                TextJoiner.joinWithSpaces(new Object[]{
                        "key",
                        "LIKE",
                        "'" + appWidgetId + ".%'"})
        ).build();
    }

}
