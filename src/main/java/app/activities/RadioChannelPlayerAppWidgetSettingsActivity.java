/*
 * Runs the configuration screen for a home-screen radio player widget. It stays open only when
 * launched with the widget configure action and a valid widget id; otherwise it finishes at once.
 * It hosts a channel manager fragment, which reports through onFragmentMessage. Attach and detach
 * messages add or remove a back-stack listener on the fragment's child manager. A region name
 * becomes the action bar subtitle. A picked channel is saved for the widget, the widget is asked
 * to redraw, and RESULT_OK is returned. updateActionBar recomputes the title from the title extras
 * and the child back stack.
 */
package app.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.BaseRadioFragment;
import app.fragments.RadioChannelManagerFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AnalyticsHelper;
import app.utils.AppWidgetsSettings;

import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.fad7.messaging.MessageSender;
import d.fad7.messaging.FragmentMessageListener;
import d.wls.ToastsService;

public class RadioChannelPlayerAppWidgetSettingsActivity extends BaseAdsActivity {
    private static final String LOG_TAG = "APP::worldRadio#37-1.2.10";
    private static final String TAG__RADIO_CHANNEL_MANAGER =
            "57023a0a-0bc64bf7-c973be20-fa087c88.RadioChannelPlayerAppWidgetSettingsActivity.RADIO_CHANNEL_MANAGER";
    private static final String TAG_CLASS_NAME = RadioChannelPlayerAppWidgetSettingsActivity.class.getName();
    private static final String TITLE_EXTRA_KEY = TAG_CLASS_NAME + ".INTERNAL.TITLE";
    private static final String SUB_TITLE_EXTRA_KEY = TAG_CLASS_NAME + ".INTERNAL.SUB_TITLE";

    @Override protected void onCreate(Bundle savedInstanceState) {
        ActivityWithFragments.Options options = getOptions();
        options.enableActionBar();
        options.setContentLayout(R.layout.activity__app_widget__radio_channel_player__settings);
        super.onCreate(savedInstanceState);
        // The result is set to canceled first, so leaving before a channel is picked tells the
        // widget host that configuration was cancelled.
        setResult(Activity.RESULT_CANCELED);
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction()) &&
                    getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The widget title is stored in the extras, where updateActionBar reads it each time
            // it runs.
            getIntent().putExtra(
                    TITLE_EXTRA_KEY,
                    (CharSequence) getString(R.string.ptext__s_widget, getString(R.string.app_name))
            );
            updateActionBar();
            // The manager pops its region/channel stack on Back only as the host's tab 0.
            getIntent().putExtra(MainActivity.EXTRA_CURRENT_TAB_INDEX, 0);
            if (savedInstanceState == null) {
                // Message codes: 0 attached, 1 region name, 2 channel picked, 3 detached.
                RadioChannelManagerFragment radioChannelManagerFragment = new RadioChannelManagerFragment();
                radioChannelManagerFragment.setOnRadioRegionClickListener(Message.obtain(null, 1));
                radioChannelManagerFragment.setOnRadioChannelClickedListener(Message.obtain(null, 2));
                radioChannelManagerFragment.setMessageTag(TAG__RADIO_CHANNEL_MANAGER);
                radioChannelManagerFragment.setMessageListeners(new FragmentMessageListener[] {this});
                radioChannelManagerFragment.setOnCreateMessage(Message.obtain(null, 0));
                radioChannelManagerFragment.setOnDestroyMessage(Message.obtain(null, 3));
                radioChannelManagerFragment.getArguments().putInt(BaseRadioFragment.INDEX_KEY, 0);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment__radio_channel_manager, radioChannelManagerFragment);
                transaction.commit();
            }
            // The screen view is recorded only for a valid configure launch.
            AnalyticsHelper.sendScreenView(this, AnalyticsHelper.AnalyticsScreen.APP_WIDGET_SETTINGS);
        } else {
            finish();
        }
    }

    /**
     * Returns INVALID_APPWIDGET_ID when the launching intent carries no widget id.
     */
    private int getAppWidgetId() {
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * The region subtitle replaces the widget title only while the manager fragment's child
     * manager reports getBackStackEntryCount() above zero and a subtitle has been stored. Otherwise the widget title is
     * shown.
     */
    private void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        boolean homeButtonEnabled = false;
        CharSequence homeButtonTitle = null;
        // The do/while(false) lets each failed check break out to the shared title logic below.
        // That happens when no manager fragment is present or its child back stack is empty.
        do {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment__radio_channel_manager);
            if (!(fragment instanceof RadioChannelManagerFragment)) break;

            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (childFragmentManager == null || (childFragmentManager.getBackStackEntryCount() <= 0)) break;

            homeButtonEnabled = true;
            homeButtonTitle = getIntent().getCharSequenceExtra(SUB_TITLE_EXTRA_KEY);
        } while (false);

        // With a child back stack of one entry and a stored region name, the region name becomes
        // the title and the up arrow is shown. With the same stack but an empty subtitle, the
        // widget title is shown, but the up arrow still appears.
        if (homeButtonEnabled && !TextUtils.isEmpty(homeButtonTitle)) {
            setTitle(homeButtonTitle);
        } else {
            setTitle(getIntent().getCharSequenceExtra(TITLE_EXTRA_KEY));
        }
        actionBar.setDisplayHomeAsUpEnabled(homeButtonEnabled);
    }

    @Override
    public void onFragmentMessage(MessageSender dialog, String action, Message msg) {
        // The base class handles the message first. Only messages tagged with the manager's tag
        // are handled here, and a null tag is ignored.
        super.onFragmentMessage(dialog, action, msg);
        if (action == null) return;
        switch (action) {
            case TAG__RADIO_CHANNEL_MANAGER:
                switch (msg.what) {
                    case 0:
                        // The listener is attached when the fragment reports creation and removed
                        // when it reports destruction, so it never outlives the fragment. Failures
                        // are only logged, so the screen stays open.
                        try {
                            dialog.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
                        } catch (Throwable throwable) {
                            Log.e(LOG_TAG,throwable.getMessage(),throwable);
                        }
                        break;
                    case 1:
                        // The region name is kept in the extras, and the title is redrawn straight
                        // away.
                        getIntent().putExtra(SUB_TITLE_EXTRA_KEY, msg.getData().getCharSequence(RadioChannelManagerFragment.RADIO_REGION_NAME));
                        updateActionBar();
                        break;
                    case 2: {
                        // A missing channel id reads as -1 and is treated as an error. The screen
                        // shows a toast and closes with the canceled result set in onCreate.
                        long radioChannelId = msg.getData().getLong(
                                RadioChannelManagerFragment.RADIO_CHANNEL_ID,
                                -1L
                        );
                        if (radioChannelId != -1L) {
                            int appWidgetId = getAppWidgetId();
                            // The order here is: save the channel for this widget, ask the updater
                            // service to redraw only this widget, and then return RESULT_OK with
                            // the widget id, as the configure protocol expects.
                            AppWidgetsSettings.setRadioChannelId(this,appWidgetId,radioChannelId);
                            RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetUpdateIntent.create(
                                    this,
                                    new int[] {appWidgetId}
                            ).start();
                            setResult(Activity.RESULT_OK,new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId));
                            finish();
                        } else {
                            ToastsService.showLong(this, R.string.msg__unknown_error_try_again);
                            finish();
                        }
                    }
                        break;
                    case 3:
                        try {
                            dialog.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
                        } catch (Throwable throwable) {
                            Log.e(LOG_TAG,throwable.getMessage(),throwable);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts as Back. When that pops the manager's child back stack,
            // backStackListener refreshes the title.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The listener is kept in one field, so the same instance is passed to both
     * addOnBackStackChangedListener and removeOnBackStackChangedListener.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::updateActionBar;
}
