/*
 * ViewPager whose horizontal swiping can be switched off. While swiping is disabled,
 * onInterceptTouchEvent declines every touch so the children receive it. A page listener,
 * registered by both constructors, then snaps the pager back to the last page that was selected
 * outside a scroll.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.pager.PageScrollTracker;

public class ViewPagerEx extends ViewPager {
	
	public ViewPagerEx(Context context) {
		super(context);
		
		initPageListener();
	}
	
	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPageListener();
	}
	
	private boolean horizontalScrollEnabled = true;
	public void setHorizontalScrollEnabled(boolean enabled) {
		if (horizontalScrollEnabled != enabled) {
			horizontalScrollEnabled = enabled;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (horizontalScrollEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Field initializers run after super() and before the rest of each constructor body, so this
	 * listener already exists when initPageListener registers it.
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new PageScrollTracker () {
		// Only selections reported while isScrolling() is false update this value, so a selection
		// made mid-scroll does not move the snap-back target.
		int lastPosition = 0;
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			
			// While horizontal scrolling is disabled, keep the pager on the last selected page.
			androidx.viewpager.widget.PagerAdapter adapter = ViewPagerEx.this.getAdapter();
			// The bounds check skips the snap if the adapter has shrunk below the remembered
			// position. Passing false jumps to the page without animating.
			if (!ViewPagerEx.this.horizontalScrollEnabled && adapter != null && lastPosition < adapter.getCount()) {
				ViewPagerEx.this.setCurrentItem(lastPosition, false);
			}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageSelected(int position) {
			if (!isScrolling()) {
				lastPosition = position;
			}
		}
	};
	
	private void initPageListener() {
		addOnPageChangeListener(pageChangeListener);
	}
	
}
