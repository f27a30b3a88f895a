/*
 * Adds ads to the activities built on BaseActivity. On creation it preloads a native ad, inserts
 * an AdsFragment banner container once, and registers a receiver that records screen-off times.
 * When the task root receives an unconsumed back press, confirmExitApp shows NativeAdFragment with
 * the loaded native ad view. If no ad is loaded, it shows a plain confirmation dialog whose result
 * returns through onDialogResult. The native ad view is owned by the activity and lent to each
 * NativeAdFragment, which detaches it on every button press and in onDestroyView. A dismissed
 * "stay" choice triggers a fresh native ad load.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.ads.AdsConfig;
import app.ads.NativeAds;
import app.fragments.AdsFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.util.ViewUtils;
import app.ads.AdView;
import app.ads.AdBannerListener;

import com.radio.online.fm.am.internet.R;

import d.fad7.DialogListener;
import d.fad7.MessageDialogFragment;

@SuppressWarnings("deprecation")
public abstract class BaseAdsActivity extends BaseActivity
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Native ad

	private AdView nativeAd;
	/**
	 * A Handler created without a Looper binds to the thread that constructs the activity. It
	 * carries the delayed native ad retries, which onDestroy clears.
	 */
	private final Handler handler = new Handler();

	/**
	 * Clearing the listener before destroy keeps late load callbacks from scheduling another
	 * retry.
	 */
	private void destroyNativeAd() {
		if(nativeAd != null) {
			nativeAd.setListener(null);
			nativeAd.destroy();
			nativeAd = null;
		}
	}

	/**
	 * Loads only when ads should be shown, ads are enabled and the back-button popup is enabled.
	 * Any previous ad is destroyed first, so at most one native ad is held. The ad is created on a
	 * wrapper themed with AlertDialogTheme, so its view is styled like the dialog that later hosts
	 * it.
	 */
	private void loadNativeAd(boolean apply_retry_pause) {
		if(AppSettings.AdsSettings.shouldShowAds(this) && AdsConfig.isAdEnabled(this) && AppSettings.AdsSettings.isBackButtonPopupEnabled(this)) {
			destroyNativeAd();
			final ContextWrapper ctxwrap = new ContextWrapper(this);
			ctxwrap.getTheme().applyStyle(R.style.AlertDialogTheme, true);
			nativeAd = NativeAds.createNativeAd(ctxwrap);
			nativeAd.setListener(new AdBannerListener() {
				@Override
				public void onLoaded() {
					Log.i("RUY::worldRadio#37-1.2.10", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onLoaded()");
				}
				@Override
				public void onFailedToLoad(int errorCode) {
					Log.i("RUY::worldRadio#37-1.2.10", BaseAdsActivity.this.getClass() + " -> NativeAdView onFailedToLoad() -> " + errorCode);
					try {
						// Each failed load retries 1000 ms later through the handler. The retries
						// keep going for as long as loads fail and the three settings still allow
						// ads.
						handler.postDelayed(() -> {
							try {
								loadNativeAd(true);
							}
							catch (Throwable th) {
								Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
							}
						}, 1000L);
					}
					catch (Throwable th) {
						Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
					}
				}
				@Override
				public void onOpened() { }
				@Override
				public void onClosed() { }
			});
			nativeAd.load();
		}
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// activity life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadNativeAd(false);

		// On recreation the fragment manager restores the existing AdsFragment, so adding it again
		// is limited to a fresh start. It is added only when the layout has the container.
		if(savedInstanceState == null) {
			if(findViewById(R.id.fragment__ads__container) != null) {
				Log.i("RUY::worldRadio#37-1.2.10", "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity#onCreate() >> Building AdsFragment for R.layout#fragment__ads__container...");
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.fragment__ads__container, new AdsFragment());
				fragmentTransaction.commit();
			}
		}

		// Registered for the whole activity lifetime; it is unregistered in onDestroy.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = (intent != null) ? intent.getAction() : null;
			if(Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.i("RUY::worldRadio#37-1.2.10", "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity: received: " + action);
				// Display.getState() is only read on Lollipop and later. A failure there is logged
				// and does not stop the screen-off time from being saved.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						Log.i("RUY::worldRadio#37-1.2.10", "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity: default display's state: " + getWindow().getWindowManager().getDefaultDisplay().getState());
					}
					catch (Throwable th) {
						Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
					}
				}
				AppSettings.setDeviceLastScreenOff(context, System.currentTimeMillis());
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pending retry posts are dropped before the ad is destroyed, so no retry runs against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		destroyNativeAd();
		try {
			unregisterReceiver(screenOffReceiver);
		}
		catch (Throwable th) {
			Log.e("RUY::worldRadio#37-1.2.10", th.getMessage(), th);
		}
		super.onDestroy();
	}

	/**
	 *  on back key: asks the user to confirm exiting when this is the task root
	 */
	@Override
	public void onBackPressed() {
		if(!dialogsHandleBackPressed(getSupportFragmentManager())) {
			// The exit confirmation is used only for the last activity in the task; other
			// activities go back normally.
			if (isTaskRoot()) {
				Log.i("RUY::worldRadio#37-1.2.10", "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity::onBackPressed() -> checking to show interstitial ad...");
				confirmExitApp();
			} else
				super.onBackPressed();
		}
	}

	/**
	 * shows the native ad exit dialog, or a plain confirmation dialog if no native ad is loaded
	 */
	protected final void confirmExitApp() {
		// When no loaded native ad is available, a plain dialog is shown instead. Its tag routes
		// the button result to onDialogResult, where the neutral "Exit" button pauses playback and
		// finishes.
		if(!showExitDialog(true)) {
			final MessageDialogFragment dlgExitApp = new MessageDialogFragment();
			dlgExitApp.setDialogTag(BaseAdsActivity.CONFIRM_USER_TO_EXIT_APP);
			dlgExitApp.setListeners(new DialogListener[] {this});
			dlgExitApp.setMessage(R.string.s__confirm_exiting_app);
			dlgExitApp.setNeutralButton(R.string.exit);
			dlgExitApp.setNegativeButton(android.R.string.no);
			dlgExitApp.show(getSupportFragmentManager());
		}
	}

	/**
	 *
	 * @return true if a loaded native ad was shown in the exit dialog
	 */
	protected final boolean showExitDialog(boolean asExitPrompt) {

		// The ad must be loaded and must already have a view, which NativeAdFragment.onViewCreated
		// checks again before moving the view into its body.
		if(nativeAd != null && nativeAd.isLoaded() && (nativeAd.getView() != null)) {
			final NativeAdFragment nativeAdFragment = new NativeAdFragment();
			final Bundle args = nativeAdFragment.getArguments();
			// Action codes: 1 dismisses, pauses playback and closes the activity, 2 dismisses and
			// moves the task to the back, 0 dismisses and starts a fresh native ad load. true gives
			// the exit prompt (Exit = 1, No = 0); false gives shutdown = 1, minimize = 2, stay = 0
			// with no message.
			if(asExitPrompt) {
				args.putInt(NativeAdFragment.MESSAGE, R.string.s__confirm_exiting_app);
				args.putInt(NativeAdFragment.NEGATIVE_TEXT, R.string.exit);
				args.putInt(NativeAdFragment.NEGATIVE_ACTION, 1);
				args.putInt(NativeAdFragment.POSITIVE_TEXT, android.R.string.no);
				args.putInt(NativeAdFragment.POSITIVE_ACTION, 0);
			} else {
				args.putInt(NativeAdFragment.NEGATIVE_TEXT, R.string.text__shutdown_radio);
				args.putInt(NativeAdFragment.NEGATIVE_ACTION, 1);
				args.putInt(NativeAdFragment.NEUTRAL_TEXT, R.string.msg__minimize_app);
				args.putInt(NativeAdFragment.NEUTRAL_ACTION, 2);
				args.putInt(NativeAdFragment.POSITIVE_TEXT, R.string.msg__stay_in_app);
				args.putInt(NativeAdFragment.POSITIVE_ACTION, 0);
			}
			// Called with true, the dialog shows the confirm message, an Exit button that stops
			// playback and finishes, and a No button that reloads the ad.
			nativeAdFragment.show(getSupportFragmentManager());
			return true;
		}

		return false;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// menu items

	@Override
	protected boolean handleMenuItem(int itemId) {
		return super.handleMenuItem(itemId);
	}

	@Override
	protected void updateMenu(Menu menu) {
		super.updateMenu(menu);
		// Rewarded-video removal is handled here by hiding and disabling the item if the menu
		// still contains it.
		final MenuItem miNoAdsRewardedVideo = menu.findItem(R.id.action__no_ads_rewarded_video);
		if(miNoAdsRewardedVideo != null) {
			miNoAdsRewardedVideo.setVisible(false);
			miNoAdsRewardedVideo.setEnabled(false);
		}
	}

	private static final String CONFIRM_USER_TO_EXIT_APP = "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity.CONFIRM_USER_TO_EXIT_APP";

	@Override
	public void onDialogResult(MessageDialogFragment dialog, String tag, Message result) {
		super.onDialogResult(dialog, tag, result);
		// Results without a tag belong to no dialog this class created and are ignored after the
		// base handling.
		if(tag == null) {
			return;
		}
		switch (tag) {
			case CONFIRM_USER_TO_EXIT_APP:
				if(result.what == MessageDialogFragment.BUTTON_NEUTRAL) {
					RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(this).start();
					finish();
				}
				break;
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public static final class NativeAdFragment extends MessageDialogFragment
	{
		/**
		 * Argument keys are private, so only the enclosing activity fills them, in showExitDialog.
		 * Text values may be a string resource id or a CharSequence; action values are the codes
		 * described there.
		 */
		private static final String MESSAGE = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.MESSAGE";
		private static final String NEGATIVE_TEXT = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.NEGATIVE_TEXT";
		private static final String NEGATIVE_ACTION = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.NEGATIVE_ACTION";
		private static final String NEUTRAL_TEXT = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.NEUTRAL_TEXT";
		private static final String NEUTRAL_ACTION = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.NEUTRAL_ACTION";
		private static final String POSITIVE_TEXT = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.POSITIVE_TEXT";
		private static final String POSITIVE_ACTION = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment.POSITIVE_ACTION";

		/**
		 * Maps the pressed button to its action code, defaulting to 0 when the argument or the id
		 * is missing. For example, Exit in the exit prompt reads NEGATIVE_ACTION = 1, so the
		 * dialog is dismissed, playback is paused and the activity finishes.
		 */
		private final View.OnClickListener buttonClickListener = view -> {
			final int action;
			switch (view.getId()) {
				case R.id.cmd__positive:
					action = getArguments().getInt(POSITIVE_ACTION, 0);
					break;
				case R.id.cmd__negative:
					action = getArguments().getInt(NEGATIVE_ACTION, 0);
					break;
				case R.id.cmd__neutral:
					action = getArguments().getInt(NEUTRAL_ACTION, 0);
					break;
				default:
					action = 0;
					break;
			}

			// The activity-owned ad view is detached before any dismissal, so it has no parent
			// when reused or destroyed.
			this.bodyContainer.removeAllViews();

			switch (action) {
				case 1:
					dismiss();
					RadioChannelPlayerService.PlayerIntentBuilder.newPauseIntent(requireContext()).start();
					requireActivity().finish();
					break;
				case 2:
					dismiss();
					requireActivity().moveTaskToBack(true);
					break;
				default:
					// The "stay" path dismisses allowing state loss and queues a new native ad
					// load on the UI thread, so the next exit prompt gets a fresh ad.
					dismissAllowingStateLoss();
					requireActivity().runOnUiThread(() -> {
						((BaseAdsActivity)requireActivity()).loadNativeAd(false); // loading the next native ad
					});
					break;
			}
		};

		private ViewGroup bodyContainer;
		private TextView negativeText;
		private TextView neutralText;
		private TextView positiveText;
		private TextView messageText;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Not cancelable, so back or outside taps cannot close the dialog; the user must
			// choose one of the buttons.
			setCancelable(false);
			setIcon(R.mipmap.ic_launcher);
			setStyle(STYLE_NO_TITLE, 0);
		}

		@SuppressWarnings({"SpellCheckingInspection", "deprecation"})
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// When shown as a dialog and the inflater cannot inflate content, no view is returned.
			if(getShowsDialog()) {
				if(!MessageDialogFragment.canInflateContent(inflater)) {
					return null;
				}
			}
			final ViewGroup fragmentView = (ViewGroup)inflater.inflate(R.layout.activity__main__fragment__native_ad, container, false);
			bodyContainer = ViewUtils.findView(fragmentView, R.id.body);
			messageText = ViewUtils.findView(fragmentView, R.id.text__message);
			negativeText = ViewUtils.findView(fragmentView, R.id.text__negative);
			neutralText = ViewUtils.findView(fragmentView, R.id.text__neutral);
			positiveText = ViewUtils.findView(fragmentView, R.id.text__positive);
			return fragmentView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			CharSequence text;

			// native ad
			final View bodyContent;
			// Reuses the activity's native ad view when it is loaded. Otherwise an empty TextView
			// fills the body.
			final BaseAdsActivity activity = (BaseAdsActivity)requireActivity();
			if((activity.nativeAd != null) && activity.nativeAd.isLoaded() && (activity.nativeAd.getView() != null)) {
				activity.nativeAd.prepareView();
				bodyContent = activity.nativeAd.getView();
			}
			else {
				// empty placeholder when no ad is loaded
				bodyContent = new TextView(requireContext());
			}
			final ViewParent parent = bodyContent.getParent();
			// A View can have only one parent, so the ad view is removed from any earlier
			// container before being added here. removeAllViews clears every child of that parent,
			// not just this view.
			if(parent instanceof ViewGroup) {
				((ViewGroup)parent).removeAllViews();
			}
			bodyContainer.addView(bodyContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Each text argument is resolved the same way: an Integer is read as a string resource
			// and anything else is cast to CharSequence. A missing key hides the message or
			// button.
			if(getArguments().containsKey(MESSAGE)) {
				final Object textObj = getArguments().get(MESSAGE);
				text = (textObj instanceof Integer) ? getString(((Integer) textObj)) : (CharSequence)textObj;
				messageText.setText(text);
				messageText.setVisibility(View.VISIBLE);
			}
			else {
				messageText.setVisibility(View.GONE);
			}

			// negative
			final View negativeView = view.findViewById(R.id.cmd__negative);
			// neutral
			final View neutralView = view.findViewById(R.id.cmd__neutral);
			// positive
			final View positiveView = view.findViewById(R.id.cmd__positive);

			if(getArguments().containsKey(NEGATIVE_TEXT)) {
				final Object textObj = getArguments().get(NEGATIVE_TEXT);
				text = (textObj instanceof Integer) ? getString(((Integer)textObj)) : (CharSequence)textObj;
				negativeText.setText(text);
				negativeView.setVisibility(View.VISIBLE);
			}
			else {
				negativeView.setVisibility(View.GONE);
			}

			if(getArguments().containsKey(NEUTRAL_TEXT)) {
				final Object textObj = getArguments().get(NEUTRAL_TEXT);
				text = (textObj instanceof Integer) ? getString(((Integer) textObj)) : (CharSequence)textObj;
				neutralText.setText(text);
				neutralView.setVisibility(View.VISIBLE);
			}
			else {
				neutralView.setVisibility(View.GONE);
			}

			if(getArguments().containsKey(POSITIVE_TEXT)) {
				final Object textObj = getArguments().get(POSITIVE_TEXT);
				text = (textObj instanceof Integer) ? getString(((Integer) textObj)) : (CharSequence)textObj;
				positiveText.setText(text);
				positiveView.setVisibility(View.VISIBLE);
			}
			else {
				positiveView.setVisibility(View.GONE);
			}

			// All three buttons get the listener, including hidden ones. A hidden button cannot be
			// pressed, so this has no effect on them.
			for(final View button : new View[] {negativeView, neutralView, positiveView}) {
				button.setOnClickListener(buttonClickListener);
			}
		}

		@Override
		public void onDestroyView() {
			// Detaches the shared ad view here too, so a later NativeAdFragment can add it to its
			// own container.
			if(bodyContainer != null) {
				bodyContainer.removeAllViews();
			}
			super.onDestroyView();
		}
	}

}
