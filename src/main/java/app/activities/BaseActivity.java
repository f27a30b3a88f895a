/*
 * Sets up every screen of the app: reminder scheduling, the action bar, portrait lock on small
 * screens, and the options menu for channel sorting, the subscription dialog, car mode and the
 * database-file check. Only when the concrete class is MainActivity, onCreate also starts remote
 * message fetching, resumes the player service, downloads app messages, dispatches the
 * reminder-update job and may schedule a restart once the ad block time passes. That restart is
 * held in unblockTimer, which onDestroy cancels. Back presses go first to any
 * MessageDialogFragment in the fragment tree, searched recursively, before default handling.
 */
package app.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.RadioChannelsFragment;
import app.fragments.RatingFragment;
import app.fragments.SubscriptionFragment;
import app.providers.RadioChannelsProvider;
import app.receivers.ReminderNotifier;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.util.TimedRunner;
import app.intent.IntentBuilder;
import app.network.RemoteConfigClient;

import app.app_messages.MessageDownloader;
import app.app_messages.MessageLauncher;
import app.app_messages.NotificationOptions;

import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;
import d.fad7.MessageDialogFragment;
import d.wls.JobDispatcherService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("deprecation")
public class BaseActivity extends ActivityWithFragments
{
	/**
	 * Holds at most one pending restart timer, or null. The atomic getAndSet in cancelUnblockTimer
	 * makes sure a timer is cancelled only once, even if the timer's own callback and onDestroy
	 * both cancel it.
	 */
	private final AtomicReference<TimedRunner> unblockTimer = new AtomicReference<>(null);


	private void cancelUnblockTimer() {
		final TimedRunner timer = unblockTimer.getAndSet(null);
		if(timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Returns true when the id was handled and false for unknown ids, so callers can fall through
	 * to other handling. The sort mode is stored as 0 (by name) or 1 (most listened); these are
	 * the only two values updateSortMenu maps to a checked item.
	 */
	protected boolean handleMenuItem(int itemId) {
		switch (itemId) {
			case R.id.action__sort_by__name:
				AppSettings.setRadioChannelsSortBy(this, 0);
				// Invalidating the menu makes onPrepareOptionsMenu run again, which moves the
				// check mark to the newly stored sort mode. The channel list is then reloaded in
				// the new order.
				supportInvalidateOptionsMenu();
				RadioChannelsFragment.reloadData(this);
				break;
			case R.id.action__sort_by__most_listened:
				AppSettings.setRadioChannelsSortBy(this, 1);
				supportInvalidateOptionsMenu();
				RadioChannelsFragment.reloadData(this);
				break;
			case R.id.action__subscribe_to_pro_version:
				new SubscriptionFragment().show(getSupportFragmentManager());
				break;
			case R.id.action__car_mode:
				startActivity(new Intent(this, CarModeActivity.class));
				break;
			case R.id.action__share_db_files:
				try {
					// Any failure of the check is logged and its message is shown to the user in
					// an error dialog with only a cancel button.
					RadioChannelsProvider.checkPackageExists(this);
				}
				catch (Throwable th) {
					Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
					final MessageDialogFragment dlgFragment = new MessageDialogFragment();
					dlgFragment.setTitle(R.string.error);
					dlgFragment.setMessage(th.getMessage());
					dlgFragment.setNegativeButton(android.R.string.cancel);
					dlgFragment.show(getSupportFragmentManager());
				}
				break;
			default:
				return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// life cycle

	@Override
	public void onBackPressed() {
		// The default back action runs only when no dialog fragment anywhere in the tree consumed
		// the press.
		if(!dialogsHandleBackPressed(getSupportFragmentManager())) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reminder scheduling and the action-bar option are both set before super.onCreate() runs.
		// The action bar is enabled unless the launching intent carries the toolbar extra.
		ReminderNotifier.startScheduling(this);
		if(!getIntent().hasExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR)) {
			getOptions().enableActionBar();
		}
		super.onCreate(savedInstanceState);
		// Screens without the large_screen flag are locked to portrait.
		if(!getResources().getBoolean(R.bool.large_screen)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (getClass() == MainActivity.class) {
			// The callback may arrive on another thread. It therefore checks isFinishing() and
			// swaps the received fragment class, built with its arguments, into the container on
			// the UI thread. Instantiation or commit errors are only logged.
			RemoteConfigClient.fetchMessagesAsync(getApplicationContext(), (fragmentClass, fragmentArgs) -> {
				if (!isFinishing()) {
					runOnUiThread(() -> {
						try {
							Fragment fragment = fragmentClass.newInstance();
							fragment.setArguments(fragmentArgs);
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.d_cheap__fragment__cheap, fragment);
							ft.commit();
						}
						catch (Throwable ex) {
							Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
						}
					});
				}
			});
			RadioChannelPlayerService.PlayerIntentBuilder.newResumeIntent(this).start();

			// Waits 3000 ms on a separate thread, then downloads app messages. Each notification
			// opens ActivityOfAppMessages through a pending intent marked FLAG_UPDATE_CURRENT, so
			// a later intent replaces the extras of an earlier one.
			new Thread(() -> {
				try {
					Thread.sleep(3000L);
					final Context appContext = getApplicationContext();
					final MessageLauncher msgLauncher = new MessageLauncher(ActivityOfAppMessages.createIntent(appContext), MessageLauncher.LaunchTarget.ACTIVITY);
					final PendingIntent pi = PendingIntent.getActivity(appContext, 0, msgLauncher.intent, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
					final NotificationOptions notificationOptions = new NotificationOptions(R.drawable.ic__stat__main, R.mipmap.ic_launcher, pi);
					MessageDownloader.downloadAndNotify(appContext, notificationOptions, msgLauncher);
				}
				catch (Throwable th) {
					Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
				}
			}).start();

			// The stored ad block time is compared with the current epoch time in milliseconds. A
			// restart is scheduled only while that time still lies in the future.
			final long msInFuture = AppSettings.AdsSettings.getAdBlockTime(this);
			if(msInFuture > System.currentTimeMillis()) {
				// compareAndSet(null, null) succeeds only when no timer is held, so a second call
				// does not replace an existing timer.
				if(unblockTimer.compareAndSet(null, null)) {
					unblockTimer.set(TimedRunner.schedule(msInFuture, () -> {
						Log.i("RUY::worldRadio#37-1.2.10", "ed429a9d-2e0db6e8-47303bba-30ace740.BaseActivity -> restarting to unblock ads...");
						cancelUnblockTimer();
						new MainActivity.MainActivityIntentBuilder(BaseActivity.this).start();
					}));
				}
			}
		}

		if (getClass() == MainActivity.class) {
			JobDispatcherService.dispatch(this, JobService.ServiceIntentBuilder.forUseReminderUpdate(this).buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT)));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps the timer from starting MainActivity after this instance is gone.
		cancelUnblockTimer();
		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateSortMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}


	protected void showPromoDialog() {
		try {
			new RatingFragment().show(getSupportFragmentManager());
		}
		catch (Throwable th) {
			Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// dialogs

	protected boolean dialogsHandleBackPressed(FragmentManager fragmentManager) {
		// Walks the fragment tree depth-first. Every MessageDialogFragment gets
		// handleBackPressed(), even after an earlier one returned true, and the result is true if
		// any of them did. If getChildFragmentManager() throws for a fragment, that fragment's
		// children are skipped.
		List<Fragment> fragments = (fragmentManager != null) ? fragmentManager.getFragments() : null;
		boolean result = false;
		if(fragments != null) {
			for(Fragment fragment : fragments) {
				if((fragment instanceof MessageDialogFragment) && ((MessageDialogFragment)fragment).handleBackPressed()) {
					result = true;
				}
				final FragmentManager childFragmentManager;
				try {
					childFragmentManager = fragment.getChildFragmentManager();
				}
				catch (Throwable th) {
					Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
					continue;
				}
				final boolean childResult = dialogsHandleBackPressed(childFragmentManager);
				if(!result) {
					result = childResult;
				}
			}
		}
		return result;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// static utils

	private static void updateSortMenu(Context ctx, Menu menu) {
		MenuItem itemSort = null;
		// A stored value other than 0 or 1 leaves no sort item checked.
		switch(AppSettings.getRadioChannelsSortBy(ctx)) {
			case 0:
				itemSort = menu.findItem(R.id.action__sort_by__name);
				break;
			case 1:
				itemSort = menu.findItem(R.id.action__sort_by__most_listened);
				break;
		}
		if(itemSort != null) {
			itemSort.setChecked(true);
		}
	}

	private static void hideProMenuItems(Menu menu) {
		final MenuItem purchasePro = menu.findItem(R.id.action__subscribe_to_pro_version);
		if(purchasePro != null) {
			purchasePro.setVisible(false);
		}
		for (int id : new int[] {R.id.action__no_ads_rewarded_video}) {
			menu.removeItem(id);
		}
	}

	/**
	 * Applies the sort check mark and hides the subscription and database-sharing items. It also
	 * removes the rewarded-video item entirely rather than just hiding it.
	 */
	public static void prepareMenu(Context ctx, Menu menu) {
		updateSortMenu(ctx, menu);
		hideProMenuItems(menu);
		final MenuItem miShareDbFiles = menu.findItem(R.id.action__share_db_files);
		if(miShareDbFiles != null) {
			miShareDbFiles.setVisible(false);
		}
	}

	protected void updateMenu(Menu menu) {
		prepareMenu(this, menu);
	}

}
