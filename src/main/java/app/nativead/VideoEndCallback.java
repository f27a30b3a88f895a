package app.nativead;

import com.google.android.gms.ads.VideoController;

import app.ads.AdBannerListener;

/**
 * Reports the end of a native ad's video as onClosed to the banner's listener. The listener is
 * read when the video ends, so a listener set after registration still gets the call.
 */
class VideoEndCallback extends VideoController.VideoLifecycleCallbacks {
    final NativeBannerAd nativeBannerAd;

    VideoEndCallback(NativeBannerAd nativeBannerAd) {
        super();
        this.nativeBannerAd = nativeBannerAd;
    }
    @Override
    public void onVideoEnd() {
        super.onVideoEnd();

        AdBannerListener listener = this.nativeBannerAd.listener;
        if (listener != null) {
            listener.onClosed();
        }
    }
}
