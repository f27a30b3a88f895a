/*
 * Checks that pressing remove-ads in AdRemovalFragment's dialog ends with the unknown-error toast
 * and a dismissed dialog. It also checks that no activity was started and that AppSettings records
 * no subscription.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.utils.AppSettings;
import d.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class AdRemovalFragmentTest
{
    @Test
    public void removingAdsStaysUnavailable()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final AdRemovalFragment dialog = new AdRemovalFragment();
        dialog.show(activity.getSupportFragmentManager());
        // Idling lets the show transaction commit, so getDialog() and its views exist before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getDialog().findViewById(R.id.cmd__remove_ads).performClick();
        // Runs the work the click posts, so the toast and the dismissal have happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppSettings.hasSubscription(activity));
    }
}
