/*
 * Draws one circle per page of an attached ViewPager: the selected page's circle is filled, the
 * others are outlined, and neighbours fade into each other during a swipe. setViewPager registers
 * this view as the pager's listener. The page callbacks feed a fractional position into
 * setSelectedPage, which redraws the view. Measurement reuses the base class by widening its
 * padding hooks to fit the row of circles. Sizes default to dp values and colours to white; XML
 * attributes or the setters can override them.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.radio.online.fm.am.internet.R;

import app.util.ResourceUtils;

public final class ViewPagerIndicator 
		extends IndicatorBaseView 
		implements ViewPager.OnPageChangeListener {
	
	private int circleBorderColor = 0xFFFFFFFF;
	private int circleSolidColor = 0xFFFFFFFF;
	private float circleBorderSize;
	private float circleRadius;
	private float circleSpacing;
	
	/**
	 * The value -1 matches no page and is at least 1 away from every index, so onDraw outlines
	 * every circle.
	 */
	private float selectedPage = -1f;
	
	private ViewPager viewPager;
	
	
	public ViewPagerIndicator(
			Context context) {
		
		super(context);
		
		// With no attributes, only the dp defaults apply.
		applyAttributes(context, null);
	}
	
	public ViewPagerIndicator(
			Context context, 
			AttributeSet attrs) {
		
		super(context, attrs);
		
		applyAttributes(context, attrs);
	}
	
	public ViewPagerIndicator(
			Context context, 
			AttributeSet attrs, 
			int defStyleAttr) {
		
		super(context, attrs, defStyleAttr);
		
		applyAttributes(context, attrs);
	}
	
	public ViewPagerIndicator(
			Context context, 
			AttributeSet attrs, 
			int defStyleAttr, 
			int defStyleRes) {
		
		super(context, attrs, defStyleAttr, defStyleRes);
		
		applyAttributes(context, attrs);
	}
	
	
	/**
	 * Expands the horizontal (width) padding.
	 */
	@Override
	protected int horizontalPadding() {
		int pages = getPageCount();
		// With no pager or adapter, the view measures to its padding alone.
		if (pages == 0) {
			return super.horizontalPadding();
		}
		
		// With 3 pages, radius 6 and spacing 12, the width is 3*12 + 2*12 = 60 plus padding; the
		// cast truncates any fraction.
		return (int)(
				pages * (circleRadius * 2) + (pages - 1) * (circleSpacing) + 
				super.horizontalPadding());
	}
	
	public int getCircleBorderColor() {
		return circleBorderColor;
	}
	
	public float getCircleBorderSize() {
		return circleBorderSize;
	}
	
	public float getCircleRadius() {
		return circleRadius;
	}
	
	public int getCircleSolidColor() {
		return circleSolidColor;
	}
	
	public int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		
		androidx.viewpager.widget.PagerAdapter adapter = viewPager.getAdapter();
		return (adapter == null) ? 0 : adapter.getCount();
	}
	
	public float getSelectedPage() {
		return selectedPage;
	}
	
	/**
	 * Expands the vertical (height) padding.
	 */
	@Override
	protected int verticalPadding() {
		int pages = getPageCount();
		if (pages == 0) {
			return super.verticalPadding();
		}
		
		// The height is one diameter plus padding, whatever the page count.
		return (int)(
				(circleRadius * 2) + 
				super.verticalPadding());
	}
	
	/** {@inheritDoc} */
	@TargetApi(17)
	@Override
	protected void onDraw(
			Canvas canvas) {
		
		super.onDraw(canvas);
		
		int pages = getPageCount();
		float selectedPage = getSelectedPage();
		
		// The first centre sits one radius in from the start padding, using the same left/start
		// rule as the base class.
		float cx = circleRadius + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? 
				Math.max(getPaddingLeft(), getPaddingStart()) : getPaddingLeft());
		float cy = circleRadius + getPaddingTop();
		
		resetPaint();
		paint.setStrokeWidth(circleBorderSize);
		
		for (int i = 0; i < pages; i++) {
			// Exact float equality, so only a whole-number position draws a fully solid circle.
			if (selectedPage == i) {
				paint.setColor(circleSolidColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(cx, cy, circleRadius, paint);
			}
			else {
				// A circle within one page of the position cross-fades. At 1.3, circle 1 (diff
				// 0.3) gets fill alpha (int)(0.7*255)=178 and border alpha 76. Circle 2 (diff 0.7)
				// gets fill alpha 76.
				float diff = Math.abs(selectedPage - i);
				if (diff < 1) {
					paint.setColor(circleSolidColor);
					paint.setAlpha((int)((1 - diff) * Color.alpha(circleSolidColor)));
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, circleRadius, paint);
					paint.setColor(circleBorderColor);
					paint.setAlpha((int)(diff * Color.alpha(circleBorderColor)));
					paint.setStyle(Paint.Style.STROKE);
					// The outline radius is inset by the border size. The stroke, centred on that
					// path, then ends half a border inside the measured radius.
					canvas.drawCircle(cx, cy, circleRadius - circleBorderSize, paint);
				}
				else {
					paint.setColor(circleBorderColor);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(cx, cy, circleRadius - circleBorderSize, paint);
				}
			}
			
			// Advances one diameter plus the spacing, matching the width computed in
			// horizontalPadding.
			cx += (circleRadius * 2) + circleSpacing;
		}
	}
	
	/**
	 * Called when the viewpager's scroll state is changed.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Called when the viewpager's page is changed.
	 */
	@Override
	public void onPageSelected(int selectedPage) {
		setSelectedPage(selectedPage);
	}
	
	/**
	 * Called when the viewpager is scrolled by user or others.
	 */
	@Override
	public void onPageScrolled(int selectedPage,
			float positionOffset,
			int positionOffsetPixels) {
		
		// Page 2 with offset 0.25 gives 2.25, which fades circle 2 toward circle 3.
		setSelectedPage(selectedPage + positionOffset);
	}
	
	public void setCircleBorderColor(
			int circleBorderColor) {
		
		if (this.circleBorderColor == circleBorderColor) {
			return;
		}
		
		this.circleBorderColor = circleBorderColor;
		invalidate();
	}
	
	public void setCircleBorderSize(
			float circleBorderSize) {
		
		if (this.circleBorderSize == circleBorderSize) {
			return;
		}
		
		this.circleBorderSize = circleBorderSize;
		// A size change alters the measured width and height, so this also requests layout. The
		// colour setters only redraw.
		requestLayout();
		invalidate();
	}
	
	public void setCircleRadius(
			float circleRadius) {
		
		if (this.circleRadius == circleRadius) {
			return;
		}
		
		this.circleRadius = circleRadius;
		requestLayout();
		invalidate();
	}
	
	public void setCircleSolidColor(
			int circleSolidColor) {
		
		if (this.circleSolidColor == circleSolidColor) {
			return;
		}
		
		this.circleSolidColor = circleSolidColor;
		invalidate();
	}
	
	/**
	 * @param selectedPage The usually integer selected page, or non-integer (like 0.3) for indicating an offset between 2 pages.
	 * Any negative or too big value will be ignored.
	 */
	public void setSelectedPage(
			float selectedPage) {
		
		// Negative values and values at or above the page count are dropped. With no pager
		// attached the count is 0, so every call is ignored.
		if (this.selectedPage != selectedPage && selectedPage >= 0 && selectedPage < getPageCount()) {
			this.selectedPage = selectedPage;
			invalidate();
		}
	}
	
	public void setViewPager(
			ViewPager viewPager) {
		
		// Detaches from the previous pager so it no longer updates this indicator.
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(this);
		}
		
		this.viewPager = viewPager;
		
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
			// Syncs to the pager's current item at once instead of waiting for the first callback.
			setSelectedPage(viewPager.getCurrentItem());
		}
		
		invalidate();
	}
	
	private void applyAttributes(
			Context context,
			AttributeSet attrs) {
		
		// The defaults are converted from dp to pixels first; matching XML attributes then replace
		// them.
		circleBorderSize = ResourceUtils.dpToPixels(context, 1.25f);
		circleRadius = ResourceUtils.dpToPixels(context, 6.25f);
		circleSpacing = ResourceUtils.dpToPixels(context, 12.5f);
		
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
			
			circleBorderColor = ta.getColor(R.styleable.ViewPagerIndicator_circleBorderColor, circleBorderColor);
			circleSolidColor = ta.getColor(R.styleable.ViewPagerIndicator_circleSolidColor, circleSolidColor);
			circleBorderSize = ta.getDimension(R.styleable.ViewPagerIndicator_circleBorderSize, circleBorderSize);
			circleRadius = ta.getDimension(R.styleable.ViewPagerIndicator_circleRadius, circleRadius);
			circleSpacing = ta.getDimension(R.styleable.ViewPagerIndicator_circleSpacing, circleSpacing);
			
			// Returns the TypedArray so it can be reused; it must not be read after this.
			ta.recycle();
		}
	}
	
}
