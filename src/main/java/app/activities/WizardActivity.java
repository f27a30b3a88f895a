/*
 * Shows a first-run wizard, or a country selector alone when started with the run-as-selector
 * extra, as pages of a ViewPager. The country selector page loads countries off the main thread,
 * reorders them around the detected location, and keeps both the list and the search query in its
 * state bundle. A picked country is stored as an extra on the activity's own Intent, and
 * updateButtons reads that extra to enable the OK button. OK saves the country code, marks the
 * wizard shown, starts an all-regions channel update, and then either opens MainActivity or, in
 * selector mode, clears the saved playback state and sends the player service a pause request. The
 * activity then finishes.
 */
package app.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.country.CountryCodeTask;
import app.fragments.CountryAdapter;
import app.services.RadioApiClient;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.utils.SearchMode;
import app.utils.SearchViewHelper;
import app.widgets.ViewPagerIndicator;

import androidx.core.view.MenuItemCompat;

import com.radio.online.fm.am.internet.R;

import app.util.ResourceUtils;
import app.util.ViewUtils;
import app.intent.IntentBuilder;

import d.fad7.ActivityWithFragments;
import d.fad7.fragments.BaseFragment;
import app.sp.util.TextJoiner;
import d.wls.ToastsService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WizardActivity extends ActivityWithFragments {
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView okButton;

    private ViewPager viewPager;
    private WizardPagerAdapter pagerAdapter;
    private ViewPagerIndicator viewPagerIndicator;

    /**
     * Position is -1 when there is no pager, which hides Back and shows OK. On a two-page wizard,
     * page 0 shows Forward and hides OK, and page 1 does the reverse. In selector mode the single
     * page is also the last, so OK shows at once.
     */
    private void updateButtons() {
        final int currentPosition = (viewPager != null ? viewPager.getCurrentItem() : -1);

        backButton.setVisibility(currentPosition > 0 ? View.VISIBLE : View.INVISIBLE);

        final boolean isNotLastPage = currentPosition >= 0 && pagerAdapter != null
                && currentPosition < (pagerAdapter.getCount() - 1);
        forwardButton.setVisibility(isNotLastPage ? View.VISIBLE : View.GONE);
        okButton.setVisibility(isNotLastPage ? View.GONE : View.VISIBLE);

        // OK becomes usable only once CountrySelectorFragment has put a country on the intent.
        okButton.setEnabled(getIntent().hasExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.country"));

        final int colorTemplateId;
        if (okButton.isEnabled()) {
            colorTemplateId = R.color.activity__full_features_enabler__button__done__filter;
        } else {
            colorTemplateId = R.color.activity__full_features_enabler__button__done__filter__disabled;
        }
        final int imageFilterColor = ResourceUtils.getColor(this, colorTemplateId);
        // A fully transparent filter colour means no tint, so any filter is cleared instead.
        if (Color.alpha(imageFilterColor) > 0) {
            okButton.setColorFilter(imageFilterColor);
        } else {
            okButton.clearColorFilter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent startIntent = getIntent();
        final boolean runAsSelector = startIntent.getBooleanExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.run_as_selector", false);

        final ActivityWithFragments.ActivityBuilder ab = getActivityBuilder();
        // The up arrow is shown only in selector mode, where the activity is opened from elsewhere
        // in the app.
        ab.setDisplayHomeAsUpEnabled(runAsSelector);
        ab.setLayoutId(R.layout.activity__wizard);

        super.onCreate(savedInstanceState);

        viewPager = ViewUtils.findView(this, R.id.pager);
        viewPagerIndicator = ViewUtils.findView(this, R.id.view_pager_indicator);

        backButton = ViewUtils.findView(this, R.id.button__go_back);
        forwardButton = ViewUtils.findView(this, R.id.button__go_forward);
        okButton = ViewUtils.findView(this, R.id.button__ok);

        viewPager.addOnPageChangeListener(pageChangeListener);

        this.pagerAdapter = new WizardPagerAdapter(this, getSupportFragmentManager(), runAsSelector);
        viewPager.setAdapter(this.pagerAdapter);

        viewPagerIndicator.setViewPager(viewPager);
        // With one page, in selector mode, there is nothing to page through, so the indicator is
        // hidden.
        viewPagerIndicator.setVisibility(this.pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        final View[] buttons = {
                backButton,
                forwardButton,
                okButton,
        };
        for (View b : buttons) {
            b.setOnClickListener(clickListener);
        }

        // The Back and Forward tints follow the same rule as OK: a colour with alpha 0 removes the
        // filter.
        int imageFilterColor;
        imageFilterColor = ResourceUtils.getColor(this, R.color.activity__full_features_enabler__button__go_back__filter);
        if (Color.alpha(imageFilterColor) > 0) {
            backButton.setColorFilter(imageFilterColor);
        } else {
            backButton.clearColorFilter();
        }

        imageFilterColor = ResourceUtils.getColor(this, R.color.activity__full_features_enabler__button__go_forward__filter);
        if (Color.alpha(imageFilterColor) > 0) {
            forwardButton.setColorFilter(imageFilterColor);
        } else {
            forwardButton.clearColorFilter();
        }

        // Sets the buttons for the first page before any page change is reported.
        updateButtons();
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            updateButtons();
        }
    };

    /**
     * Handles all three buttons. Back and Forward move one page within bounds; OK commits the
     * chosen country.
     */
    private final View.OnClickListener clickListener = (v) -> {
        final int currentPosition = viewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.button__ok:
                final RadioWebService.Channel country = (RadioWebService.Channel) getIntent().getSerializableExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.country");
                // Without a chosen country the wizard stays open and only shows an error toast.
                if (country == null) {
                    ToastsService.startShort(this, R.string.msg__unknown_error_try_again);
                    return;
                }

                // The country code and wizard flag are saved before the update starts, so
                // SplashActivity will later find both on the next start.
                AppSettings.setWebServiceCountryCode(this, country.countryCode);
                AppSettings.setWizardShown(this, true);

                final RadioChannelsUpdaterService.IntentBuilder updaterIntentBuilder = RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this);
                // The country's first download, so it fetches the channels of every region, as
                // SplashActivity asks on a first start.
                updaterIntentBuilder.setUpdateAllRegionsAtOnce(true);
                updaterIntentBuilder.start();

                final Intent intent;
                final Intent startIntent = getIntent();
                // In selector mode the last stream, player type and region are reset to -1. The
                // player service gets a pause request carrying a PendingIntent for MainActivity
                // (FLAG_UPDATE_CURRENT, passed through fix_pending_intent_flags) instead of a
                // direct startActivity.
                if (startIntent.getBooleanExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.run_as_selector", false)) {
                    AppSettings.setLastPlayingStreamId(this, -1L);
                    AppSettings.setLastPlayerType(this, -1);
                    AppSettings.setLastWorkingRadioRegionId(this, -1L);

                    final PendingIntent pi = new ActivityWithFragments.ActivityBuilder(this, MainActivity.class).getIntentBuilder().buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
                    RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(this).addPostPendingIntents(pi).startService();
                } else {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }

                // Both modes end the wizard here.
                finish();
                break;

            case R.id.button__go_back:
                if (currentPosition > 0) {
                    viewPager.setCurrentItem(currentPosition - 1);
                }
                break;

            case R.id.button__go_forward:
                if (currentPosition < pagerAdapter.getCount() - 1) {
                    viewPager.setCurrentItem(currentPosition + 1);
                }
                break;
        }
    };

    /**
     * Welcome page listing app features with icons. The list order depends on how the layout
     * manager is chosen.
     */
    public static final class WelcomeFragment extends BaseFragment {
        @Override
        protected int getLayoutId() {
            return R.layout.fragment__wizard__welcome;
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            final Context context = requireContext();
            final RecyclerView.LayoutManager layoutManager;
            if (ResourceUtils.areIntegersEqual(context, R.integer.fragment__wizard__welcome__list_mode, R.integer.fragment__wizard__welcome__list_mode__list)) {
                // The vertical list uses reverseLayout = true, drawing item 0 at the bottom; the
                // list reversed in onViewCreated cancels this, so rows read top to bottom in
                // buildItems order.
                layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
            } else {
                // The grid does not reverse, so here the features appear in the reverse of
                // buildItems order.
                layoutManager = new GridLayoutManager(context, 2);
            }
            return layoutManager;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final ViewGroup v = getRecyclerView();
            if (v != null) {
                // Inside a RelativeLayout the list is narrowed to its content and centred
                // horizontally.
                final ViewGroup.LayoutParams clp = v.getLayoutParams();
                if (clp instanceof RelativeLayout.LayoutParams) {
                    clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((RelativeLayout.LayoutParams) clp).addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
            }

            final Context context = requireContext();

            final List<WelcomeItem> items = WelcomeItem.buildItems(context);
            // With six items, the "all countries stations" entry moves from index 0 to index 5.
            Collections.reverse(items);
            final WelcomeAdapter adapter = new WelcomeAdapter(context, items);
            setAdapter(adapter);
        }

        private final static class WelcomeAdapter extends RecyclerView.Adapter<WelcomeAdapter.WelcomeViewHolder> {
            private final List<WelcomeItem> items;

            private WelcomeAdapter(Context context, List<WelcomeItem> items) {
                // The adapter keeps a read-only view of the list it is given.
                this.items = Collections.unmodifiableList(items);
            }

            @Override
            public WelcomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final int layoutId = R.layout.fragment__wizard__welcome__list_item__listing;
                return new WelcomeViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
            }

            @Override
            public void onBindViewHolder(WelcomeViewHolder holder, int position) {
                final WelcomeItem item = this.items.get(position);

                // A non-positive id clears the icon, so a recycled holder does not keep the
                // previous row's image.
                if (item.iconRes > 0) {
                    holder.iconView.setImageResource(item.iconRes);
                } else {
                    holder.iconView.setImageDrawable(null);
                }
                holder.titleView.setText(item.label);
            }

            @Override
            public int getItemCount() {
                return this.items.size();
            }

            private final static class WelcomeViewHolder extends RecyclerView.ViewHolder {
                private final ImageView iconView;
                private final TextView titleView;

                public WelcomeViewHolder(View itemView) {
                    super(itemView);
                    iconView = ViewUtils.findView(itemView, R.id.image__icon);
                    titleView = ViewUtils.findView(itemView, R.id.text__title);
                }
            }
        }

        private static final class WelcomeItem {
            private final int iconRes;
            private final String label;

            private WelcomeItem(int iconRes, String label) {
                this.iconRes = iconRes;
                this.label = label;
            }

            /**
             * Builds four fixed entries, a car-mode entry only when the resource flag enables it,
             * and the favourites entry last: five or six items in all.
             */
            private static List<WelcomeItem> buildItems(Context context) {
                final List<WelcomeItem> welcomeItems = new ArrayList<>(10);

                Collections.addAll(welcomeItems,
                        new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__radio, context.getString(R.string.text__all_countries_stations)),
                        new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__top_played, context.getString(R.string.text__equalizer)),
                        new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__radio_alarms, context.getString(R.string.text__alarm_clock)),

                        new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__radio_speaker, context.getString(R.string.text__radio_speaker)));

                if (context.getResources().getBoolean(R.bool.activity__car_mode__enabled)) {
                    welcomeItems.add(new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__car_mode, context.getString(R.string.text__car_mode)));
                }

                welcomeItems.add(new WelcomeItem(R.drawable.fragment__wizard__welcome__icon__favorite, context.getString(R.string.text__favorite_list)));

                return welcomeItems;
            }
        }
    }

    public static final class CountrySelectorFragment extends BaseFragment {
        private SearchView searchView;

        /**
         * Produces the country list for the selector. It caches the detected location country and
         * the list in the given arguments bundle, which is the fragment's state bundle.
         */
        private static class CountryLoadTask extends AsyncTask<Void, Void, ArrayList<RadioWebService.Channel>> {
            private final Context context;
            private final Bundle arguments;

            private CountryLoadTask(Context context, Bundle arguments) {
                this.context = context;
                this.arguments = arguments;
            }

            @Override
            protected ArrayList<RadioWebService.Channel> doInBackground(Void... params) {
                final RadioWebService.Channel userLocationCountry;
                // Once stored, the key exists even when detection returned null, so detection is
                // not retried for this state.
                if (arguments.containsKey("3f208345-416c9127-894983e0-245c96a9.Job.user_location_country")) {
                    userLocationCountry = (RadioWebService.Channel) arguments.getSerializable("3f208345-416c9127-894983e0-245c96a9.Job.user_location_country");
                } else {
                    userLocationCountry = CountryCodeTask.detectCountry(context);
                    arguments.putSerializable("3f208345-416c9127-894983e0-245c96a9.Job.user_location_country", userLocationCountry);
                }

                final ArrayList<RadioWebService.Channel> countries;
                if (arguments.containsKey("3f208345-416c9127-894983e0-245c96a9.Job.country_list")) {
                    countries = (ArrayList<RadioWebService.Channel>) arguments.getSerializable("3f208345-416c9127-894983e0-245c96a9.Job.country_list");
                } else {
                    final RadioWebService.RadioServer radioServer = RadioWebService.ServerResolver.resolve(context);
                    InputStream contentInput;
                    try {
                        contentInput = RadioApiClient.getCountryStats(context, radioServer);
                        contentInput = new BufferedInputStream(contentInput);
                        countries = RadioApiClient.parseCountries(contentInput);
                    } catch (Throwable ex) {
                        Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
                        // On a failed download null is returned and no list is cached, so the next
                        // run downloads again.
                        return null;
                    }
                }
                if (userLocationCountry != null && countries != null) {
                    // Outside the US only the detected country moves to index 0, matched with
                    // equals.
                    if (!"US".equalsIgnoreCase(userLocationCountry.countryCode)) {
                        for (RadioWebService.Channel country : countries) {
                            if (country.equals(userLocationCountry)) {
                                // Removing during the for-each is followed at once by break, so
                                // the iterator is never advanced after the change and no
                                // ConcurrentModificationException arises.
                                countries.remove(country);
                                countries.add(0, country);
                                break;
                            }
                        }
                    } else {
                        // Each one is moved to the top, so the last code ends up first
                        final String[] countryCodes = {
                                "PR",
                                "GT",
                                "SV",
                                "US",
                                "MX",
                        };
                        // Starting from A, B, MX, US, the loop gives MX, US, then A, B after the
                        // other codes move. With all five codes present the top is MX, US, SV, GT,
                        // PR. Codes not in the list are skipped.
                        for (int i = 0; i < countryCodes.length; ++i) {
                            final String code = countryCodes[i];
                            for (RadioWebService.Channel country : countries) {
                                if (code.equalsIgnoreCase(country.countryCode)) {
                                    countries.remove(country);
                                    countries.add(0, country);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The reordered list is cached, so a later run reorders an already ordered list
                // and ends in the same order.
                arguments.putSerializable("3f208345-416c9127-894983e0-245c96a9.Job.country_list", countries);

                return countries;
            }
        }

        @Override
        protected int getLayoutId() {
            return R.layout.fragment__wizard__country_selector;
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            final Context context = requireContext();
            final RecyclerView.LayoutManager layoutManager;
            final boolean showAds = context.getResources().getBoolean(R.bool.activity__wizard__show_ads_in_country_list);
            // Ads or the list-mode resource force a single-column list. Otherwise a grid uses the
            // wide-list column count with a minimum of 2: a value of 1 gives 2 columns, and 3
            // gives 3.
            if (showAds || ResourceUtils.areIntegersEqual(context, R.integer.fragment__country_selector__list_mode, R.integer.fragment__country_selector__list_mode__list)) {
                layoutManager = new LinearLayoutManager(context);
            } else {
                final int fad7NumberOfWideListColumns = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns);
                final int numberOfCountryColumns = Math.max(fad7NumberOfWideListColumns, 2);
                layoutManager = new GridLayoutManager(requireContext(), numberOfCountryColumns);
            }
            return layoutManager;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The task is created once per fragment instance. Its results land in the state
            // bundle, so a new task reuses the cached location and list instead of downloading
            // again.
            if (loadTask == null) {
                loadTask = new CountryLoadTask(requireContext(), getState()) {
                    @Override
                    protected void onPostExecute(ArrayList<RadioWebService.Channel> countries) {
                        // A fragment destroyed while the list loaded (a turned screen) has no
                        // context any more.
                        final Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        final Resources resources = context.getResources();

                        // Each selection copies the country onto the activity's intent, which is
                        // the extra updateButtons and the OK button read.
                        final CountryAdapter countryAdapter = new CountryAdapter(CountrySelectorFragment.this, countries, null, SearchMode.NORMAL) {
                            @Override
                            protected void onCountrySelected(RadioWebService.Channel country) {
                                super.onCountrySelected(country);

                                final Activity a = CountrySelectorFragment.this.getActivity();
                                a.getIntent().putExtra("890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity.country", country);

                                if (a instanceof WizardActivity) {
                                    ((WizardActivity) a).updateButtons();
                                }
                            }
                        };
                        setAdapter(countryAdapter);

                        // The saved country code is preselected when found; otherwise the first
                        // entry is, which after reordering is the detected or top-ranked country.
                        final String savedCountryCode = AppSettings.getWebServiceCountryCode(context);
                        final RadioWebService.Channel defaultCountry = RadioWebService.findChannelByCode(savedCountryCode);
                        final RecyclerView rv = getRecyclerView();
                        if (defaultCountry != null) {
                            countryAdapter.selectCountry(defaultCountry, rv);
                        } else {
                            if (countries != null && !countries.isEmpty()) {
                                countryAdapter.selectCountry(countries.get(0), rv);
                            }
                        }

                        // Refreshes the buttons after preselection so they reflect whatever
                        // country extra the intent now carries.
                        final Activity a = getActivity();
                        if (a instanceof WizardActivity) {
                            ((WizardActivity) a).updateButtons();
                        }
                    }
                };
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Returns null until the load task has set an adapter, or when there is no list view.
         */
        private CountryAdapter getCountryAdapter() {
            final RecyclerView rv = getRecyclerView();
            return (CountryAdapter) (rv != null ? rv.getAdapter() : null);
        }

        private CountryLoadTask loadTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Enables the search menu built in onCreateOptionsMenu.
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The loading text stays until the loaded adapter replaces the empty list.
            setEmptyText(R.string.text__loading);
        }

        @Override
        protected Object getStateKey() {
            return "d31564ed-c5dfe395-99c8e56c-59d9642d.CountrySelectorFragment.id_of_settings";
        }

        /**
         * A null query removes the stored value and clears the filter. The query is stored even
         * before the adapter exists.
         */
        private void saveSearchQuery(String query) {
            final Bundle args = getState();
            args.putString("d31564ed-c5dfe395-99c8e56c-59d9642d.CountrySelectorFragment.search_query", query);
            final CountryAdapter countryAdapter = getCountryAdapter();
            if (countryAdapter != null) {
                countryAdapter.filterCountries(query);
            }
        }

        private String getSavedSearchQuery() {
            final Bundle args = getState();
            final String sq = args.getString("d31564ed-c5dfe395-99c8e56c-59d9642d.CountrySelectorFragment.search_query");
            return TextJoiner.toTrimmedString(sq, true);
        }

        private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            // Filters only on a real change: empty input clears a stored query, and a new query is
            // compared ignoring case. Example: after "fr", typing "FR" does not filter again.
            private void applySearchQuery(String query) {
                final String trimmedQuery = TextJoiner.toTrimmedString(query, true);
                final String previousSearchQuery = getSavedSearchQuery();
                if (TextUtils.isEmpty(trimmedQuery)) {
                    if (!TextUtils.isEmpty(previousSearchQuery)) {
                        saveSearchQuery(null);
                    }
                } else if (!trimmedQuery.equalsIgnoreCase(previousSearchQuery)) {
                    saveSearchQuery(trimmedQuery);
                }
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                applySearchQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                applySearchQuery(query);
                return true;
            }
        };

        private final SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (searchView != null) {
                    // Setting a null query with submit true passes through the query listener,
                    // which clears the stored filter.
                    searchView.setQuery(null, true);
                    ViewUtils.resetFocus(searchView);
                }
                // Returning false lets the SearchView carry out its normal close.
                return false;
            }
        };

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.activity__wizard__fragment__country_selector, menu);

            final MenuItem searchItem = menu.findItem(R.id.activity__wizard__fragment__country_selector__action__search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this.queryListener);
            searchView.setOnCloseListener(closeListener);

            // The search field's text takes the action bar text colour, when the field can be
            // found.
            final TextView et = SearchViewHelper.findSearchTextView(searchView);
            if (et != null) {
                et.setTextColor(ResourceUtils.getColor(requireContext(), R.color.action_bar__text));
            }
        }
    }

    /**
     * The welcome page is left out in selector mode, so the country selector is always the last
     * page. Each call to getItem creates a new fragment from its spec.
     */
    private final class WizardPagerAdapter extends FragmentPagerAdapter {
        private final List<ActivityWithFragments.FragmentSpec> fragmentSpecs;

        public WizardPagerAdapter(Context context, FragmentManager fm, boolean runAsSelector) {
            super(fm);

            this.fragmentSpecs = new ArrayList<>();

            if (!runAsSelector) {
                this.fragmentSpecs.add(new ActivityWithFragments.FragmentSpec(WelcomeFragment.class));
            }
            this.fragmentSpecs.add(new ActivityWithFragments.FragmentSpec(CountrySelectorFragment.class));
        }

        @Override
        public int getCount() {
            return fragmentSpecs.size();
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment for the
         * position yet.
         */
        @Override
        public Fragment getItem(int position) {
            final ActivityWithFragments.FragmentSpec fs = fragmentSpecs.get(position);
            return fs.createFragment();
        }
    }
}
