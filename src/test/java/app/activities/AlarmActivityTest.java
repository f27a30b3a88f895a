package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.services.AlarmService;
import app.services.RadioChannelPlayerService;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest
{
    private static AlarmActivity ring(final Application app)
    {
        final Intent intent = new Intent(app, AlarmActivity.class)
                .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ALARM_MESSAGE", "Morning FM")
                .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT",
                        RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(app, 5L).build());
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    @Test
    public void playStartsTheScheduledChannelAndStopsTheRinging()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final AlarmActivity activity = ring(app);
        assertEquals("Morning FM", ((TextView)activity.findViewById(R.id.text__title)).getText().toString());

        activity.findViewById(R.id.button__play).performClick();

        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(5L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L));
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), cancel.getComponent().getClassName());
        assertTrue(cancel.getAction().endsWith("CANCEL_ALARM"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissOnlyStopsTheRinging()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final AlarmActivity activity = ring(app);

        activity.findViewById(R.id.button__dismiss).performClick();

        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("CANCEL_ALARM"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
