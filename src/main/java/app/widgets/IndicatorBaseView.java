/*
 * Base view for indicators that measure themselves only from padding. onMeasure takes the size of
 * an EXACTLY spec and otherwise asks horizontalPadding or verticalPadding, capping the result at
 * the spec size under AT_MOST. Subclasses override those two padding hooks to add their own
 * content size, so that is where content dimensions enter measurement. resetPaint creates the
 * shared TextPaint in the paint field when first needed and returns it to an anti-aliased default
 * before each use.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorBaseView 
		extends View {
	
	/**
	 * Stays null until resetPaint runs, so subclasses call resetPaint before drawing with it.
	 */
	protected Paint paint;
	
	
	public IndicatorBaseView(
			Context context) {
		
		super(context);
	}
	
	public IndicatorBaseView(
			Context context, 
			AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	public IndicatorBaseView(
			Context context, 
			AttributeSet attrs, 
			int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IndicatorBaseView(
			Context context, 
			AttributeSet attrs, 
			int defStyleAttr, 
			int defStyleRes) {
		
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	/**
	 * Returns the horizontal (width) padding.
	 */
	protected int horizontalPadding() {
		int padding;
		// Getters for relative padding only exist from API 17. There each side takes the larger of
		// its absolute and relative getter; older releases add left and right only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			padding = Math.max(getPaddingLeft(), getPaddingStart()) + 
					Math.max(getPaddingRight(), getPaddingEnd());
		}
		else {
			padding = getPaddingLeft() + getPaddingRight();
		}
		
		return padding;
	}
	
	/**
	 * Returns the vertical (height) padding.
	 */
	protected int verticalPadding() {
		return getPaddingTop() + getPaddingBottom();
	}
	
	protected int measureHeight(
			int measureSpec) {
		
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		
		if (mode == MeasureSpec.EXACTLY) {
			return size;
		}
		
		// Under AT_MOST the padding-based height is clipped to the parent's limit: a pad of 40
		// with a limit of 30 gives 30. UNSPECIFIED returns the pad unchanged.
		int pad = verticalPadding();
		
		// Calculate the height according to the given max size.
		return (mode == MeasureSpec.AT_MOST) ? Math.min(pad, size) : pad;
	}
	
	protected int measureWidth(
			int measureSpec) {
		
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		
		if (mode == MeasureSpec.EXACTLY) {
			return size;
		}
		
		// Same rule as measureHeight, but it uses the horizontal hook, which subclasses widen for
		// their content.
		int pad = horizontalPadding();
		
		// Calculate the width according to the given max size.
		return (mode == MeasureSpec.AT_MOST) ? Math.min(pad, size) : pad;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {
		
		final int newWidth = measureWidth(widthMeasureSpec);
		final int newHeight = measureHeight(heightMeasureSpec);
		
		setMeasuredDimension(newWidth, newHeight);
	}
	
	/**
	 * reset clears colour, style, alpha and stroke width, so nothing from an earlier draw carries
	 * over.
	 */
	protected void resetPaint() {
		if (paint == null) {
			paint = new TextPaint();
		}
		
		paint.reset();
		paint.setAntiAlias(true);
	}
	
}
