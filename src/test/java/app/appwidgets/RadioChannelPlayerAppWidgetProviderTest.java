package app.appwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetProviderTest
{
    /**
     * The manifest's APPWIDGET_UPDATE filter reaches the provider, which starts the updater for
     * the widget ids of the broadcast.
     */
    @Test
    public void widgetUpdateStartsTheUpdaterForItsIds()
    {
        final Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7, 9 }));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerAppWidgetsUpdaterService.class.getName(), started.getComponent().getClassName());
        assertEquals(RadioChannelPlayerAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS, started.getAction());
        assertArrayEquals(new int[] { 7, 9 },
                started.getIntArrayExtra(RadioChannelPlayerAppWidgetsUpdaterService.EXTRA_APP_WIDGET_IDS));
    }
}
