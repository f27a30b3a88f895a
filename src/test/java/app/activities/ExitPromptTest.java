/*
 * Tests what Back does on the main screen. It opens an exit prompt instead of leaving, and
 * choosing exit sends the player a pause action and finishes the activity. startAndPressBack binds
 * the services, builds the screen and empties the started-service queue, so the next queued start
 * is the one the prompt causes; it then presses Back. dialog finds the prompt that is showing, and
 * assertPausedAndClosed checks the pause intent and the finishing state. One test covers the
 * variant with a native ad fragment, the other the plain dialog used when the back-button ad popup
 * setting is off.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.Host;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import d.fad7.MessageDialogFragment;
import d.sp.simplesettings.SimpleSettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class ExitPromptTest
{
    private static MainActivity startAndPressBack()
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Registered before buildActivity, because setup() runs the whole create, start and resume
        // sequence in one call.
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new MainActivity.MainActivityIntentBuilder(app).build()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The body is empty on purpose: each call pops one started intent, so the loop only
        // empties the queue. Without it, assertPausedAndClosed would read a start made at launch
        // instead of the pause.
        while(shadowOf(app).getNextStartedService() != null) {
            // the services the screen starts by itself (resume, jobs)
        }
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MessageDialogFragment dialog(final MainActivity activity)
    {
        for(final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a dialog are skipped, so a prompt that was dismissed but is still
            // attached is not returned. The method returns null when no prompt is showing.
            if(fragment instanceof MessageDialogFragment && ((MessageDialogFragment)fragment).getDialog() != null) {
                return (MessageDialogFragment)fragment;
            }
        }
        return null;
    }

    private static void assertPausedAndClosed(final MainActivity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops the oldest queued start, so this depends on the queue having
        // been emptied before Back was pressed.
        final Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RadioChannelPlayerService.ACTION_PAUSE, pause.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adVariantStaysOnNoAndExitPausesAndCloses()
    {
        final MainActivity activity = startAndPressBack();
        final MessageDialogFragment prompt = dialog(activity);
        assertTrue(prompt instanceof BaseAdsActivity.NativeAdFragment);

        // In the ad variant the positive button keeps the user in the app: the prompt goes away
        // and the activity keeps running.
        prompt.getDialog().findViewById(R.id.cmd__positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A second Back opens a new prompt, and here its negative button is the exit choice.
        dialog(activity).getDialog().findViewById(R.id.cmd__negative).performClick();
        assertPausedAndClosed(activity);
    }

    @Test
    public void plainDialogWithoutAdExitPausesAndCloses()
    {
        // the back-button popup setting off: no native ad is loaded, the plain dialog asks
        SimpleSettingsProvider.Settings.putObject(RuntimeEnvironment.getApplication(), "ads.back_button_exit.popup.enabled", Boolean.FALSE);
        final MainActivity activity = startAndPressBack();
        final MessageDialogFragment prompt = dialog(activity);
        assertFalse(prompt instanceof BaseAdsActivity.NativeAdFragment);

        ((AlertDialog)prompt.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertPausedAndClosed(activity);
    }
}
