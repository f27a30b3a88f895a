/*
 * Tests RatingFragment's two answers: yes starts an ACTION_VIEW activity and dismisses the dialog,
 * while no starts nothing and dismisses it. A third test shows that
 * RadioChannelsProvider.setChannelFavorite brings up the dialog only for the first favourite. Each
 * step idles the main looper so that fragment transactions and clicks take effect before the
 * checks.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.providers.RadioChannelsProvider;
import d.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest
{
    @Test
    public void yesOpensTheStorePageAndCloses()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        // shown as the provider and BaseActivity show it: with no arguments of its own
        final RatingFragment rating = new RatingFragment();
        // show commits a transaction, so the dialog exists only after the idle below.
        rating.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        rating.getDialog().findViewById(R.id.cmd__yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(rating.isAdded());
    }

    @Test
    public void firstFavouriteShowsItOnceAndNoOpensNoStorePage()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        // No channel row is inserted for 10101; the test relies only on the dialog this call
        // shows.
        RadioChannelsProvider.setChannelFavorite(activity, activity.getSupportFragmentManager(), 10101L, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The rating dialog is expected to be the only fragment, hence index 0.
        final RatingFragment rating = (RatingFragment)activity.getSupportFragmentManager().getFragments().get(0);

        rating.getDialog().findViewById(R.id.cmd__no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(rating.isAdded());

        // A second favourite leaves the manager with no fragments, so the prompt is not repeated
        // after the first time.
        RadioChannelsProvider.setChannelFavorite(activity, activity.getSupportFragmentManager(), 10102L, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
    }
}
