/*
 * Runs a slide pager whose slides come from a resource array of styles, each giving a status bar
 * color and a content resource for a SlideFragment. SlidesAdapter builds the slide list once in
 * onCreate, and the page change listener and the click handler both read that list. Between them
 * they move between slides, recolor the status bar, and swap the forward button for the OK button
 * on the last slide. The OK button is enabled and tinted only while interstitialAd is non-null and
 * reports isLoaded; pressing it otherwise opens an error dialog whose message finishes the
 * activity.
 */
package app.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s;
import androidx.viewpager.widget.ViewPager;

import app.StyleableResources;
import app.ads.AdsManager;
import app.fragments.SlideFragment;
import app.widgets.ViewPagerIndicator;

import com.radio.online.fm.am.internet.R;

import lib.fad7.ActivityWithFragments;
import lib.fad7.DialogListener;
import lib.fad7.MessageDialog;

import util.ui.ColorUtils;
import util.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class FullFeaturesEnablerActivity extends BaseActivity {
	/**
	 * Every use below checks for null first; while it is null the OK button is disabled and a
	 * press shows the error dialog.
	 */
	private com.google.android.gms.ads.g0.c_2 interstitialAd;
	private ViewPager pager;
	private ViewPagerIndicator pagerIndicator;
	private ImageView goBackButton;
	private ImageView goForwardButton;
	private ImageView okButton;
	private View progressBar;
	/**
	 * Built in onCreate; the listener and click handler below dereference it, so they rely on
	 * onCreate having run.
	 */
	private SlidesAdapter slidesAdapter;

	/**
	 * A fully transparent filter color (alpha 0) means no tint and clears the filter, so
	 * 0x00000000 clears while 0x80FF0000 tints half-transparent red.
	 */
	private void updateGoBackFilter(){
		int v = ColorUtils.getColor(this, R.color.activity__full_features_enabler__button__go_back__filter);
		if (Color.alpha(v) > 0){
			goBackButton.setColorFilter(v);
		}else{
			goBackButton.clearColorFilter();
		}
	}
	/**
	 * Same alpha rule as updateGoBackFilter, applied to the forward button.
	 */
	private void updateGoForwardFilter(){
		int v = ColorUtils.getColor(this, R.color.activity__full_features_enabler__button__go_forward__filter);
		if (Color.alpha(v) > 0){
			goForwardButton.setColorFilter(v);
		}else{
			goForwardButton.clearColorFilter();
		}
	}
	/**
	 * Enablement is recomputed from interstitialAd on each call, then the tint is picked to match:
	 * the done color when enabled, the disabled variant otherwise, with alpha 0 again clearing the
	 * filter.
	 */
	private void updateOkButtonState(){
		okButton.setEnabled(interstitialAd != null && interstitialAd.isLoaded());
		int v = ColorUtils.getColor(this, okButton.isEnabled()
			?R.color.activity__full_features_enabler__button__done__filter
			:R.color.activity__full_features_enabler__button__done__filter__disabled);
		if (Color.alpha(v) > 0){
			okButton.setColorFilter(v);
		}else{
			okButton.clearColorFilter();
		}
	}
	/**
	 * For the selected position, sets the status bar from that slide's stored color and shows
	 * exactly one of forward or OK: with 3 slides, positions 0 and 1 show forward, and position 2
	 * hides it and shows OK. Back uses INVISIBLE rather than GONE on the first slide, so it keeps
	 * its space in the layout.
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void b(int position){
			super.b(position);
			applyStatusBarColor(
				slidesAdapter.getSlides().get(position).arguments.getInt(SlideFragment.EXTRA_COLOR));
			goBackButton.setVisibility(position > 0?View.VISIBLE:View.INVISIBLE);
			boolean visible = position < slidesAdapter.a() - 1;
			goForwardButton.setVisibility(visible?View.VISIBLE:View.GONE);
			okButton.setVisibility(visible?View.GONE:View.VISIBLE);
			updateOkButtonState();
		}
		
	};
	/**
	 * One handler serves all three buttons, dispatched by view id; back and forward are bounded to
	 * 0 and a() - 1, so pressing at either end does nothing.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			int ci = pager.getCurrentItem();
			switch (v.getId()){
				case R.id.button__go_back:
					if (ci > 0){
						pager.setCurrentItem(ci - 1);
					}
					break;
				case R.id.button__go_forward:
					if (ci < slidesAdapter.a() - 1){
						pager.setCurrentItem(ci + 1);
					}
					break;
				case R.id.button__ok:
					// The load state is checked again at press time rather than relying on the
					// enabled flag alone.
					if (interstitialAd != null && interstitialAd.isLoaded()){
						interstitialAd.show();
					}else{
						showErrorDialog();
					}
					break;
			}
		}
	};
	/**
	 * Holds one FragmentInfo per slide, read from resources in the constructor; a() and c() give
	 * the count and a fragment per position. getSlides exposes the same list so the activity can
	 * read each slide's color argument.
	 */
	private final class SlidesAdapter extends s {
		private final List<ActivityWithFragments.FragmentInfo> slides = new ArrayList<ActivityWithFragments.FragmentInfo>();

		public SlidesAdapter(Context context, FragmentManager fm){
			super(fm);
			// The local TypedArray shadows the slides field, which is why the list is reached as
			// this.slides below.
			TypedArray slides = context.getResources().obtainTypedArray(
				R.array.activity__full_features_enabler__slides);
			try{
				for (int i = 0; i < slides.length(); ++i){
					// Each array entry is a style id whose attributes are resolved against
					// StyleableResources.FullFeaturesEnablerActivity, index 0 as color and index 1
					// as content. A missing attribute yields 0, which applyStatusBarColor treats
					// as a fallback to colorPrimaryDark.
					TypedArray attrs = context.obtainStyledAttributes(
						slides.getResourceId(i, 0),
						StyleableResources.FullFeaturesEnablerActivity);
					try{
						Bundle args = new Bundle();
						args.putInt(SlideFragment.EXTRA_COLOR, attrs.getResourceId(0, 0));
						args.putInt(SlideFragment.EXTRA_CONTENT, attrs.getResourceId(1, 0));
						this.slides.add(new ActivityWithFragments.FragmentInfo(SlideFragment.class, args));
					}finally{
						// Both typed arrays are recycled in finally blocks, so they are released
						// even if reading an entry throws.
						attrs.recycle();
					}
				}
			}finally{
				slides.recycle();
			}
		}
		@Override
		public int a(){
			return slides.size();
		}

		@Override
		public Fragment c(int position){
			// Each call builds a new fragment from the stored class and arguments.
			return slides.get(position).instantiate();
		}
		public List<ActivityWithFragments.FragmentInfo> getSlides(){
			return slides;
		}
	}
	private static final String
		UNKNOWN_ERROR_MESSAGE = "dd9c5752-a03063ec-90d2bbd0-6245178f.FullFeaturesEnablerActivity.UNKNOWN_ERROR_MESSAGE";
	/**
	 * The activity passes itself as the dialog listener; handleDialogMessage finishes the activity
	 * when the tag matches this dialog's id.
	 */
	private void showErrorDialog(){
		new MessageDialog().
			setDialogId(UNKNOWN_ERROR_MESSAGE).
			addListeners(new DialogListener[]{this}).
			setMessage(R.string.msg__unknown_error_try_again).
			setPositiveMessage(Message.obtain(null, - 13)).
			setPositiveButton(android.R.string.ok).
			show(getSupportFragmentManager());
	}
	@Override
	protected void onCreate(Bundle saved_instance_state){
		// The custom layout is chosen before super.onCreate; the lookups that follow expect its
		// ids to be present.
		getLayoutSettings().setUseDefaultLayout(false).setLayout(R.layout.activity__full_features_enabler);
		super.onCreate(saved_instance_state);
		pager = ViewUtils.findView(this, R.id.pager);
		pagerIndicator = ViewUtils.findView(this, R.id.view_pager_indicator);
		progressBar = findViewById(R.id.progress_bar);
		goBackButton = ViewUtils.findView(this, R.id.button__go_back);
		goForwardButton = ViewUtils.findView(this, R.id.button__go_forward);
		okButton = ViewUtils.findView(this, R.id.button__ok);
		pager.a(pageChangeListener);
		slidesAdapter = new SlidesAdapter(this, getSupportFragmentManager());
		// The adapter is attached before the indicator is bound, so setViewPager gets a pager that
		// already has its slides.
		pager.setAdapter(slidesAdapter);
		pagerIndicator.setViewPager(pager);
		for (final View v: new View[]{goBackButton, goForwardButton, okButton}){
			v.setOnClickListener(buttonClickListener);
		}
		// The first status bar color is applied here from slide 0, which needs a non-empty slide
		// array; an empty one makes get(0) throw IndexOutOfBoundsException.
		applyStatusBarColor(
			slidesAdapter.getSlides().get(0).arguments.getInt(SlideFragment.EXTRA_COLOR));
		updateGoBackFilter();
		updateGoForwardFilter();
		// With interstitialAd still null at this point, the OK button starts disabled with the
		// disabled tint.
		updateOkButtonState();
		initViews();
		AdsManager.initialize(this);
		showErrorDialog();
	}
	@Override
	protected void onDestroy(){
		// The ad object gets the destroy, pause and resume calls only when it exists: before super
		// on destroy and pause, after super on resume.
		if (interstitialAd != null){
			interstitialAd.b(this);
		}
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		if (interstitialAd != null){
			interstitialAd.c(this);
		}
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
		if (interstitialAd != null){
			interstitialAd.a(this);
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyStatusBarColor(int color_res){
		// setStatusBarColor exists only from Lollipop, so older devices keep their status bar
		// unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return;
		}
		Window w = getWindow();
		if (w == null){
			return;
		}
		// The resource is used only if it is positive and of type color, and the checks run in
		// that order, so getResourceTypeName is never asked about 0. A 0 from a slide without a
		// color, or a non-color id, falls back to the theme's colorPrimaryDark, with -1 passed as
		// getAttrColor's fallback.
		int color = color_res > 0 && "color".
			equals(getResources().getResourceTypeName(color_res))?
			ColorUtils.getColor(this, color_res):
			ColorUtils.getAttrColor(this, R.attr.colorPrimaryDark, -1);
		// Translucent status must be cleared and system bar backgrounds enabled for
		// setStatusBarColor to take effect.
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(color);
	}
	@Override
	public void handleDialogMessage(MessageDialog dialog, String tag, Message msg){
		super.handleDialogMessage(dialog, tag, msg);
		// A switch on a null String throws NullPointerException, so a null tag is mapped to the
		// empty string, which matches no case.
		switch (tag == null?"":tag){
			case UNKNOWN_ERROR_MESSAGE:
				finish();
				break;
		}
	}
}
