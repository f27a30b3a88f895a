/*
 * Fills RadioChannelsProvider with two regions and four channels before each test, binds the
 * player and updater services, and opens MainActivity on a chosen tab. Lists are read by binding
 * every adapter position into a fresh view holder and joining the holder's visible texts, so an
 * expectation such as "Rock Antenne|Bavaria|9 plays" compares a whole row. Most checks go through
 * await, which polls until the loaded rows match, because the provider queries finish later. A
 * tapped channel is read from the play command the app then starts on the player service.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.radio.online.fm.am.internet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import app.Host;
import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import d.sp.ProviderUris;

/** Browse tab, search, sort, picker filters and the recent list, on rows in RadioChannelsProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BrowseTest
{
    /**
     * Regions as the browse tab shows them: the name upper-cased and the station count from
     * sub_channel_count.
     */
    private static final List<String> REGIONS = Arrays.asList("BAVARIA|3 stations", "SAXONY|1 station");
    /** Most listened first, the default order. */
    private static final List<String> BAVARIA = Arrays.asList("Rock Antenne|Bavaria|9 plays", "Classic Muenchen|Bavaria|5 plays", "Bayern Jazz|Bavaria|2 plays");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity under test, replaced by each startMain call and by recreate.
     */
    private MainActivity main;

    @Before
    public void fillProvider()
    {
        // The counts given here are what the region rows show, and they match the channels
        // inserted below: 3 in Bavaria, 1 in Saxony.
        region(1, "Bavaria", 3);
        region(2, "Saxony", 1);
        // channel_id, name, region, plays, last played, favourite
        channel(101, "Rock Antenne", 1, 9, 0, 0);
        // last_played sets the recent order: Classic Muenchen 900, Dresden Pop 700, Bayern Jazz
        // 500. Rock Antenne, at 0, appears in no recent list. Only Bayern Jazz is a favourite.
        channel(102, "Bayern Jazz", 1, 2, 500, 1);
        channel(103, "Classic Muenchen", 1, 5, 900, 0);
        channel(201, "Dresden Pop", 2, 0, 700, 0);
        // Binds the services the activity connects to; their controllers are not kept.
        Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);
    }

    private void region(final long id, final String name, final int count)
    {
        final ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("display_name", name);
        row.put("sub_channel_count", count);
        row.put("last_update", System.currentTimeMillis());
        app.getContentResolver().insert(ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), row);
    }

    private void channel(final long channelId, final String name, final long region, final int plays, final long lastPlayed, final int favorite)
    {
        final ContentValues row = new ContentValues();
        row.put("channel_id", channelId);
        row.put("display_name", name);
        row.put("region_id", region);
        row.put("listened_times", plays);
        row.put("last_played", lastPlayed);
        row.put("favorite", favorite);
        app.getContentResolver().insert(ProviderUris.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), row);
    }

    private void startMain(final int tab)
    {
        // Tab index 0 is the browse tab and 2 the player tab, as the tests use them.
        main = Robolectric.buildActivity(MainActivity.class, new MainActivity.MainActivityIntentBuilder(app).setTabIndex(tab).build()).setup().get();
    }

    private RecyclerView startMainOnBrowseTab()
    {
        startMain(0);
        // Returns only after the region rows have loaded.
        return browseList(REGIONS);
    }

    /** The player tab's channel picker (the external search), as the activity it starts for a result. */
    private DialogWhenLargeActivity openPicker(final ShadowActivity.IntentForResult[] request)
    {
        // Invokes the player fragment's menu item directly. The picker is started for a result, so
        // its request is kept in request[0], and a test can later deliver the result to main.
        tab(main, ChannelPlayerFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.fragment__radio_channel_player__action__external_search));
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, request[0].intent).setup().get();
    }

    private RecyclerView browseList(final List<String> expected)
    {
        // The list is looked up again on each poll because the fragment's view can change, for
        // example after recreate.
        return await(() -> tab(main, RadioChannelManagerFragment.class).requireView().findViewById(R.id.fad7_f5f48ccd__recycler_view), expected);
    }

    private static <T extends Fragment> T tab(final FragmentActivity activity, final Class<T> type)
    {
        for(Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if(type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test when no attached fragment has that type.
        throw new AssertionError(type.getSimpleName());
    }

    /** Waits until the list (looked up again each time) shows the expected rows; returns it. */
    private static RecyclerView await(final Supplier<RecyclerView> list, final List<String> expected)
    {
        PlayerTestRows.await(() -> rows(list.get()).equals(expected));
        // Asserts again after polling, so a wait that ends without a match still fails with both
        // lists shown.
        assertEquals(expected, rows(list.get()));
        return list.get();
    }

    /** The channel and region rows the list's adapter binds (ads left out), as their visible texts joined by '|'. */
    private static List<String> rows(final RecyclerView list)
    {
        final List<String> rows = new ArrayList<>();
        // A missing adapter yields no rows rather than an exception, so await keeps polling until
        // the list is set.
        for(int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            final View row = bind(list, position).itemView;
            // Only region cards and channel rows count; items of other kinds, such as ads, are
            // skipped.
            if(row.findViewById(R.id.card) != null || row.findViewById(R.id.adapter__radio_channels__list_item__radio_channel__text__title) != null) {
                rows.add(String.join("|", texts(row, new ArrayList<>())));
            }
        }
        return rows;
    }

    private static RecyclerView.ViewHolder bind(final RecyclerView list, final int position)
    {
        final RecyclerView.Adapter adapter = list.getAdapter();
        // Creates a holder for the item's view type and binds it, so every position is read
        // whether or not it is laid out on screen.
        final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> texts(final View view, final List<String> texts)
    {
        // Only visible TextViews with text contribute, so hidden or empty fields drop out of the
        // joined row.
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView)view).getText().length() > 0) {
            texts.add(((TextView)view).getText().toString());
        }
        // Hidden groups are not descended into; the walk is depth first in child order, which sets
        // the order of the '|' parts.
        for(int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup)view).getChildCount(); i++) {
            texts(((ViewGroup)view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The row whose title is the name, bound as the list binds it. */
    private static View row(final RecyclerView list, final String name)
    {
        for(int position = 0; position < list.getAdapter().getItemCount(); position++) {
            final View row = bind(list, position).itemView;
            // Matches any visible text of the row equal to the name, not only the title.
            if(texts(row, new ArrayList<>()).contains(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /** The channel id of the next play command the app starts (its other services left aside). */
    private long nextPlayedChannel()
    {
        // A one-element array lets the lambda write the result; -1 means no play command has been
        // found yet.
        final long[] played = {-1L};
        PlayerTestRows.await(() -> {
            // Drains the recorded service starts until the first play action; starts before it,
            // such as updater commands, are discarded.
            for(Intent started; played[0] < 0 && (started = shadowOf(app).getNextStartedService()) != null; ) {
                if(RadioChannelPlayerService.ACTION_PLAY.equals(started.getAction())) {
                    played[0] = started.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L);
                }
            }
            return played[0] >= 0;
        });
        return played[0];
    }

    @Test
    public void regionsOpenTheirChannelsAChannelTapPlaysAndBackReturns()
    {
        RecyclerView list = startMainOnBrowseTab();
        // The region card shows its name upper-cased.
        row(list, "BAVARIA").performClick();
        list = browseList(BAVARIA);
        final int star = R.id.adapter__radio_channels__list_item__radio_channel__image__favorite;
        // Only Bayern Jazz has favorite = 1, so only its star is shown.
        assertEquals(View.VISIBLE, row(list, "Bayern Jazz").findViewById(star).getVisibility());
        assertEquals(View.GONE, row(list, "Rock Antenne").findViewById(star).getVisibility());

        row(list, "Classic Muenchen").performClick();
        // 103 is the channel_id of Classic Muenchen.
        assertEquals(103L, nextPlayedChannel());

        // the next start reopens the last region
        startMain(0);
        browseList(BAVARIA);
        // Back from a region's channels returns to the region list.
        main.onBackPressed();
        browseList(REGIONS);
        // the regions stay: the last region is forgotten
        assertEquals(-1L, AppSettings.getLastWorkingRadioRegionId(app));
    }

    @Test
    public void aTurnedScreenShowsTheOpenRegionsChannelsAgain()
    {
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.MainActivityIntentBuilder(app).setTabIndex(0).build()).setup();
        main = screen.get();
        row(browseList(REGIONS), "BAVARIA").performClick();
        browseList(BAVARIA);
        // a configuration change makes the activity and its fragments again
        main = screen.recreate().get();
        browseList(BAVARIA);
    }

    @Test
    public void searchFindsChannelsByPartOfTheNameAndAnEmptySearchRestoresTheList()
    {
        startMainOnBrowseTab();
        final SearchViewEx regionSearch = tab(main, RadioChannelManagerFragment.class).requireView().findViewById(R.id.search);
        // "mUEN" finds Classic Muenchen from the region list, so search ignores case and matches
        // inside names.
        regionSearch.setQuery("mUEN", false);
        browseList(Arrays.asList("Classic Muenchen|Bavaria|5 plays"));
        regionSearch.setQuery("", false);
        final RecyclerView list = browseList(REGIONS);

        row(list, "BAVARIA").performClick();
        browseList(BAVARIA);
        final SearchViewEx channelSearch = tab(main, RadioChannelManagerFragment.class).requireView().findViewById(R.id.search);
        // Among Bavaria's channels only Rock Antenne contains "an" when case is ignored.
        channelSearch.setQuery("an", false);
        browseList(Arrays.asList("Rock Antenne|Bavaria|9 plays"));
        channelSearch.setQuery("", false);
        browseList(BAVARIA);
    }

    @Test
    public void aSearchWithoutMatchesSaysSoAndClearingItShowsTheRegionsAgain()
    {
        startMainOnBrowseTab();
        final View browse = tab(main, RadioChannelManagerFragment.class).requireView();
        final SearchViewEx search = browse.findViewById(R.id.search);
        final TextView note = browse.findViewById(R.id.fad7_f5f48ccd__text__empty);
        search.setQuery("qqxz", false);
        // The empty note is polled because the search result arrives later; the progress bar must
        // be hidden by then.
        PlayerTestRows.await(() -> app.getString(R.string.text__no_channels).contentEquals(note.getText()));
        assertEquals(app.getString(R.string.text__no_channels), note.getText().toString());
        assertEquals(View.GONE, browse.findViewById(R.id.fad7_f5f48ccd__progress_bar).getVisibility());

        search.setQuery("", false);
        assertEquals(View.VISIBLE, browseList(REGIONS).getVisibility());
        assertEquals(View.GONE, note.getVisibility());
    }

    @Test
    public void softKeyboardHidesTheListAdsUntilComposingEnds()
    {
        final RecyclerView list = startMainOnBrowseTab();
        final SearchViewEx search = tab(main, RadioChannelManagerFragment.class).requireView().findViewById(R.id.search);
        // Two region rows plus one more item. A batch edit on the search input removes that item,
        // and finishing the composition brings it back.
        assertEquals(3, list.getAdapter().getItemCount());
        search.getSearchViewSearchAutoCompleteEx().onCreateInputConnection(new EditorInfo()).beginBatchEdit();
        assertEquals(2, list.getAdapter().getItemCount());
        search.getSearchViewSearchAutoCompleteEx().onCreateInputConnection(new EditorInfo()).finishComposingText();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void sortByMostListenedAndByNameReordersTheChannels()
    {
        row(startMainOnBrowseTab(), "BAVARIA").performClick();
        browseList(BAVARIA);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action__sort_by__name));
        // Sorted by name the order is Bayern Jazz, Classic Muenchen, Rock Antenne, the reverse of
        // the most-listened order here.
        browseList(Arrays.asList(BAVARIA.get(2), BAVARIA.get(1), BAVARIA.get(0)));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action__sort_by__most_listened));
        browseList(BAVARIA);
    }

    @Test
    public void pickerFiltersFavouritesAndRecentAndItsTapPlays()
    {
        startMain(2);
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        final DialogWhenLargeActivity picker = openPicker(request);
        final Supplier<RecyclerView> pickerList = () -> tab(picker, RadioChannelsFragment.class).getRecyclerView();
        // The picker's first tab lists every channel; Dresden Pop, with 0 plays, shows no plays
        // text.
        await(pickerList, Arrays.asList(BAVARIA.get(0), BAVARIA.get(1), BAVARIA.get(2), "Dresden Pop|Saxony"));

        final TabLayout filters = picker.findViewById(R.id.tab_layout);
        // Tab 1 keeps favourites only (Bayern Jazz). Tab 2 lists recent channels by last_played,
        // newest first: 900, 700, 500.
        filters.getTabAt(1).select();
        await(pickerList, Arrays.asList(BAVARIA.get(2)));
        filters.getTabAt(2).select();
        final RecyclerView recent = await(pickerList, Arrays.asList(BAVARIA.get(1), "Dresden Pop|Saxony", BAVARIA.get(2)));

        row(recent, "Dresden Pop").performClick();
        // A tap finishes the picker with a result; the test then delivers that result to main
        // through the shadow.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(201L, nextPlayedChannel());
    }

    /** Long-presses the list's row at the position as laid out, and picks the menu entry (0 delete, 1 clear the list). */
    private void recentMenu(final RecyclerView list, final int position, final int entry)
    {
        // findViewHolderForAdapterPosition returns only laid-out rows, so the test waits for the
        // row first.
        PlayerTestRows.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press opens a popup whose content is a ListView; the menu entry is the child at
        // the same index.
        final ListView menu = (ListView)shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        // Flushes the provider writes so the deletion or clearing reaches the lists.
        PlayerTestRows.runNextWrites(app);
    }

    private static void awaitCount(final RecyclerView list, final int count)
    {
        PlayerTestRows.await(() -> list.getAdapter().getItemCount() == count);
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void recentEntryIsRemovedAndTheListCleared()
    {
        startMain(2);
        final ChannelPlayerFragment panel = tab(main, ChannelPlayerFragment.class);
        final RecyclerView strip = ((HorizontalChannelsFragment)panel.getChildFragmentManager().findFragmentById(R.id.fragment__horizontal_channels)).getRecyclerView();
        // The player tab's strip lists the three channels with a last_played above 0.
        awaitCount(strip, 3);
        // the strip's first entry is the last played one
        recentMenu(strip, 0, 0);
        // Deleting Classic Muenchen (last_played 900) leaves Dresden Pop first, and tapping it
        // plays 201.
        awaitCount(strip, 2);
        bind(strip, 0).itemView.performClick();
        assertEquals(201L, nextPlayedChannel());

        final DialogWhenLargeActivity picker = openPicker(new ShadowActivity.IntentForResult[1]);
        ((TabLayout)picker.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The picker's recent tab shows the same two remaining channels.
        final RecyclerView recent = await(() -> tab(picker, RadioChannelsFragment.class).getRecyclerView(), Arrays.asList("Dresden Pop|Saxony", BAVARIA.get(2)));
        // Entry 1 clears the recent list, which empties both the picker's list and the player
        // tab's strip.
        recentMenu(recent, 0, 1);
        await(() -> tab(picker, RadioChannelsFragment.class).getRecyclerView(), Arrays.asList());
        awaitCount(strip, 0);
    }
}
