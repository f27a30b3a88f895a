package app.pager;

import androidx.viewpager.widget.ViewPager;

/**
 * Records the page position and the pixel offset from the latest scroll callback.
 */
public class PageScrollTracker extends ViewPager.SimpleOnPageChangeListener {

    private int lastPosition;
    private int lastState;
    private boolean enabled = false;

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        if (this.lastPosition != position) { // changing position
            this.lastPosition = position;
        } else {
            final int lastState = this.lastState;
        }
        // lastState holds the pixel offset from the latest callback, not a scroll state.
        this.lastState = offsetPixels;
    } // onPageScrolled

    public boolean isScrolling() {
        return this.enabled;
    }
}
