/*
 * onCreate counts the start, builds the tab pager and registers the play receiver, which onDestroy
 * unregisters. The selected tab is kept in this activity's own intent, written by selectTab and
 * the page listener and read back on creation and on new intents. Menu choices first go to the
 * inherited handleMenuItem and then open audio effects, schedules or the country wizard.
 * MainActivityIntentBuilder builds the launch intent with an optional tab and request code.
 */
package app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.radio.online.fm.am.internet.R;

import app.fragments.AudioEffectsFragment;
import app.fragments.BaseRadioFragment;
import app.fragments.ChannelPlayerFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.SchedulesFragment;
import app.services.RadioChannelPlayerService;
import app.util.ViewUtils;
import app.utils.AppSettings;
import broadcast.internal.BroadcastHelper;
import d.fad7.ActivityWithFragments;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.wls.ToastsService;

/**
 * The main screen: tabs over a pager (0 browse, 1 favourites, 2 player). The
 * current tab lives in this activity's own intent, where the tab fragments read it. Channel taps
 * anywhere in the app arrive here as the internal PLAY_RADIO_CHANNEL broadcast.
 */
public class MainActivity extends BaseAdsActivity
{
    private static final String PREFIX = "a9c2069d-fb12-404c-881f-0242d8f5f4df";
    /**
     * The builder writes this key for the starting tab, and this activity keeps it up to date with
     * the tab that is shown.
     */
    public static final String EXTRA_CURRENT_TAB_INDEX = PREFIX + ".PARENT_ACTIVITY.CURRENT_TAB_INDEX";
    /**
     * The action that playReceiver listens for; the sender puts the channel id as a long under
     * EXTRA_ID.
     */
    public static final String ACTION_PLAY_RADIO_CHANNEL = PREFIX + ".PLAY_RADIO_CHANNEL";
    public static final String EXTRA_ID = PREFIX + ".ID";

    /**
     * RadioChannelsFragment's argument key of its favourites mode.
     */
    private static final String SHOW_FAVORITES_ONLY = "aa256778-77c8c385-72dfe1ec-217c4293.SHOW_FAVORITES_ONLY";

    /**
     * The length of this array is both the tab count and the upper bound in selectTab. Its order
     * must match the positions in TabsAdapter.getItem.
     */
    private static final int[] TAB_TITLES = {
            R.string.text__radio_stations,
            R.string.text__favorite_list,
            R.string.text__now_playing,
    };

    private ViewPager viewPager;

    /**
     * Registered in onCreate and unregistered in onDestroy, so channel taps are handled for the
     * whole life of the activity, not just while it is in front.
     */
    private final BroadcastReceiver playReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final long channelId = intent.getLongExtra(EXTRA_ID, -1L);
            // A broadcast without an id gives -1 and is ignored; any other id is handed to the
            // player service to play.
            if(channelId != -1L) {
                RadioChannelPlayerService.PlayerIntentBuilder.newPlayIntent(context, channelId).start();
            }
        }
    };

    /**
     * Shows a message to the user from any thread.
     */
    public static void showMessage(final Context context, final CharSequence message)
    {
        // The application context keeps the posted toast from holding on to an activity. Posting
        // to the main looper lets worker threads call this.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> ToastsService.showToast(appContext, message, false));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        getOptions().setContentLayout(R.layout.activity__main);
        super.onCreate(savedInstanceState);
        // SplashActivity treats a start count of zero as the first start.
        if(savedInstanceState == null) {
            // A recreation after rotation passes a saved state, so only a fresh start adds one: a
            // stored 3 becomes 4.
            SimpleSettingsProvider.Settings.putObject(this, "app.start_count", Integer.valueOf(AppSettings.getAppStartCount(this) + 1));
        }

        viewPager = ViewUtils.findView(this, R.id.pager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        final TabLayout tabLayout = ViewUtils.findView(this, R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Swipes and tab taps store the new position in the intent and rebuild the options menu
        // for the new page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, position);
                supportInvalidateOptionsMenu();
            }
        });
        // With no extra the first tab opens; selectTab clamps out-of-range values.
        selectTab(getIntent().getIntExtra(EXTRA_CURRENT_TAB_INDEX, 0));

        BroadcastHelper.registerInternalReceiver(this, playReceiver, new IntentFilter(ACTION_PLAY_RADIO_CHANNEL));
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent that names no tab leaves the current tab as it is.
        if(intent.hasExtra(EXTRA_CURRENT_TAB_INDEX)) {
            selectTab(intent.getIntExtra(EXTRA_CURRENT_TAB_INDEX, 0));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; the receiver stays registered until the
        // activity is destroyed.
        unregisterReceiver(playReceiver);
        super.onDestroy();
    }

    private void selectTab(final int index)
    {
        // The index is clamped to the tabs that exist: 7 gives 2 and -1 gives 0.
        final int tab = Math.max(0, Math.min(index, TAB_TITLES.length - 1));
        // The clamped value is written back, so anything that reads the intent sees a valid tab.
        getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, tab);
        // false jumps straight to the page without the scroll animation.
        viewPager.setCurrentItem(tab, false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        updateMenu(menu);
        // Returning true always shows the menu, whatever the base class returns.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Items the inherited handler consumes never reach the switch below.
        if(handleMenuItem(item.getItemId())) {
            return true;
        }
        switch(item.getItemId()) {
            case R.id.action__audio_effects:
                AudioEffectsFragment.launch(this);
                return true;
            case R.id.action__schedules:
                SchedulesFragment.showSchedules(this);
                return true;
            case R.id.action__change_country:
                // The boolean extra asks WizardActivity to run as a country selector; the key must
                // match the one WizardActivity reads.
                startActivity(new Intent(this, WizardActivity.class)
                        .putExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.run_as_selector", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final class TabsAdapter extends FragmentPagerAdapter
    {
        TabsAdapter(final FragmentManager fm)
        {
            // Only the fragment of the visible page reaches the resumed state; the others stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount()
        {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(final int position)
        {
            return getString(TAB_TITLES[position]);
        }

        @Override
        public Fragment getItem(final int position)
        {
            // Position 0 is the channel manager, 1 the channel list in favourites mode, and 2 (or
            // any higher position) the player. Every fragment gets its own position under
            // INDEX_KEY.
            final Fragment fragment;
            final Bundle args = new Bundle();
            switch(position) {
                case 0:
                    fragment = new RadioChannelManagerFragment();
                    break;
                case 1:
                    fragment = new RadioChannelsFragment();
                    args.putBoolean(SHOW_FAVORITES_ONLY, true);
                    break;
                default:
                    fragment = new ChannelPlayerFragment();
                    break;
            }
            args.putInt(BaseRadioFragment.INDEX_KEY, position);
            // If the fragment already set arguments of its own, these are merged in instead of
            // replacing them.
            if(fragment.getArguments() != null) {
                fragment.getArguments().putAll(args);
            }else {
                fragment.setArguments(args);
            }
            return fragment;
        }
    }

    /**
     * Builds the intent that opens this screen, optionally on a given tab.
     */
    public static class MainActivityIntentBuilder extends ActivityWithFragments.ActivityBuilder
    {
        private int requestCode = -1;

        public MainActivityIntentBuilder(final Context context)
        {
            super(context, MainActivity.class);
        }

        public MainActivityIntentBuilder setTabIndex(final int tabIndex)
        {
            getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, tabIndex);
            return this;
        }

        /**
         * The request code of start() from an activity; negative (the default) expects no result.
         */
        public MainActivityIntentBuilder setRequestCode(final int requestCode)
        {
            this.requestCode = requestCode;
            return this;
        }

        @Override
        public void start()
        {
            // From an activity, the request code is used; the platform treats a negative code as a
            // plain start with no result expected.
            if(getContext() instanceof Activity) {
                startActivityForResult((Activity)getContext(), requestCode);
            }else {
                super.start();
            }
        }
    }
}
