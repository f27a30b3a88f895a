/*
 * Checks that selecting a tab in RadioChannelFiltersFragment sends exactly one internal broadcast,
 * carrying the tab's index, to a receiver registered under the name passed in the fragment's
 * arguments.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import broadcast.internal.BroadcastHelper;
import d.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelFiltersFragmentTest
{
    @Test
    public void selectedTabIsBroadcastToTheListsReceiver()
    {
        final Bundle args = new Bundle();
        // The receiver name given here must match the filter below; with any other name, tabs
        // would stay empty.
        args.putString("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_CHANGE_RECEIVER", "picker-1");
        final Intent intent = new ActivityWithFragments.ActivityBuilder(RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
            .addFragment(RadioChannelFiltersFragment.class, R.id.fad7_f5f48ccd__fragment_container, args)
            .build();
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        final List<Integer> tabs = new ArrayList<>();
        // Registered after setup, so only broadcasts from the selection below are recorded.
        BroadcastHelper.registerInternalReceiver(activity, new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent received)
            {
                // -1 is recorded if the extra is missing, which then fails the index check.
                tabs.add(received.getIntExtra("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_INDEX", -1));
            }
        }, BroadcastHelper.createFilter(null, "picker-1"));

        final TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        tabLayout.getTabAt(2).select();
        // Idling delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast, so nothing else reached the receiver during setup or selection.
        assertEquals(1, tabs.size());
        assertEquals(2, (int)tabs.get(0));
    }
}
