/*
 * Callbacks that an AdView sends to the one listener set on it, from load to the end of the ad.
 */
package app.ads;

/**
 * Events of an AdView load.
 */
public interface AdBannerListener
{
    void onLoaded();

    void onFailedToLoad(int errorCode);

    /**
     * The ad was clicked open.
     */
    void onOpened();

    /**
     * The ad's content ended (its video finished).
     */
    void onClosed();
}
