package app.pager;

import androidx.viewpager.widget.ViewPager;

/**
 * Records the last page position and pixel offset from ViewPager scroll callbacks. isScrolling()
 * returns the enabled flag, which starts as false.
 */
public class PageScrollTracker extends ViewPager.SimpleOnPageChangeListener {

    private int lastPosition;
    private int lastOffsetPixels;
    private boolean enabled = false;

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        if (this.lastPosition != position) { // changing position
            this.lastPosition = position;
        }
        // The pixel offset is stored on every callback, even when the position is unchanged.
        this.lastOffsetPixels = offsetPixels;
    } // onPageScrolled

    public boolean isScrolling() {
        return this.enabled;
    }
}
