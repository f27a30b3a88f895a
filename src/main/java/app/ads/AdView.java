/*
 * One ad's lifecycle behind its own view: a listener gets the load events, prepareView binds the
 * loaded ad, and detach and destroy release it.
 */
package app.ads;

import android.view.View;

/**
 * An ad that loads itself into its own view and reports to one AdBannerListener.
 */
public interface AdView
{
    boolean isLoaded();

    /**
     * Takes the view out of the place it was shown in.
     */
    void detach();

    /**
     * Binds the loaded ad to the view.
     */
    void prepareView();

    void destroy();

    void load();

    int getWidth();

    void setListener(AdBannerListener listener);

    View getView();
}
