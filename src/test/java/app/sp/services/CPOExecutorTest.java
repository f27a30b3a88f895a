/*
 * Runs CPOExecutor synchronously on a batch that deletes one widget setting, then counts the
 * broadcasts its post pending intent sends. It also checks that the delete removes only widget 5's
 * setting.
 */
package app.sp.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Intent;

import app.utils.AppWidgetsSettings;
import d.sp.ProviderAuthorities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Deletes widget 5's settings in a batch; returns how many times the post intent went out. */
    private int runDeleteBatch() {
        final ContentProviderOperation delete = AppWidgetsSettings.buildDeleteOperation(app, 5);
        final Intent intent = CPOExecutor.ExecutorBuilder
                .create(app, "task", ProviderAuthorities.getAuthority(app, AppWidgetsSettings.class))
                .addOperations(delete)
                .addPostPendingIntents(PendingIntent.getBroadcast(app, 0, new Intent("sp.test.DONE"), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // onHandleIntent is called directly so the batch finishes on the test thread before
        // broadcasts are counted.
        Robolectric.buildService(CPOExecutor.class, intent).create().get().onHandleIntent(intent);
        int sent = 0;
        // The recorded broadcast list keeps growing through a test, so a second call's count
        // includes the first call's broadcast.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent += "sp.test.DONE".equals(broadcast.getAction()) ? 1 : 0;
        }
        return sent;
    }

    @Test
    public void postIntentGoesOutOnlyWhenEveryOperationTouchedARow() {
        AppWidgetsSettings.setRadioChannelId(app, 5, 9L);
        AppWidgetsSettings.setRadioChannelId(app, 15, 8L);
        assertEquals(1, runDeleteBatch());
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 5));
        // After the delete, widget 5 reads -1 while widget 15 is untouched. The second run below
        // still counts 1 in total, so the batch that touched no row sent no further broadcast.
        assertEquals(8L, AppWidgetsSettings.getRadioChannelId(app, 15));
        // nothing left to delete: the batch succeeds but touches no row
        assertEquals(1, runDeleteBatch());
    }
}
