/*
 * Shows a native ad in a banner slot. The constructor inflates a NativeAdView from the layout id
 * and builds one AdLoader for the ad unit that AnalyticsConfig gives for the layout's text; load()
 * sends a new request each time. When an ad arrives, the old data is destroyed and replaced,
 * video-end callbacks are attached, the view is filled and the listener gets onLoaded. A failure
 * destroys and clears the data, shows placeholders and reports the error code. VideoEndCallback
 * reads the same listener field.
 */
package app.nativead;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.AdBannerListener;
import app.ads.AdView;
import app.ads.AdsConfig;
import app.ads.IdentifiedText;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class NativeBannerAd implements AdView {
    // Dummy refs
    static {
        new IdentifiedText(
                NativeAdLayoutIds.dl_ad_mob__025f9c20__ad_mob__native_ad__unified,
                null);
        new IdentifiedText(NativeAdLayoutIds.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists, null);
    }


    private final NativeAdView adView;
    private final AdLoader adLoader;

    private final Context context;
    private NativeAdData adData;
    /**
     * Package-private so that VideoEndCallback can read the current listener when a video ends.
     */
    AdBannerListener listener;
    public NativeBannerAd(Context context, IdentifiedText layoutId, Integer adChoicesPlacement) {
        this.context = context;
        // The layout is inflated with no parent, so callers must attach it themselves through
        // getView(). The layout root must be a NativeAdView or the cast fails.
        this.adView = (NativeAdView) LayoutInflater.from(context).inflate(layoutId.key, null);

        // Build ad-loader
        AdLoader.Builder builder = new AdLoader.Builder(context,
                AnalyticsConfig.getAdUnitId(layoutId.text));
        builder.forNativeAd(nativeAd -> {
                    // An earlier ad is released before it is replaced.
                    this.destroy();
                    this.adData = new NativeAdData(nativeAd);

                    // Video ads report their end to the listener as onClosed through
                    // VideoEndCallback; ads without media or without a controller get no such
                    // callback.
                    MediaContent mediaContent = nativeAd.getMediaContent();
                    if (mediaContent != null) {
                        VideoController videoController = mediaContent.getVideoController();
                        if (videoController != null) {
                            videoController.setVideoLifecycleCallbacks(new VideoEndCallback(this));
                        }
                    }

                    AnalyticsConfig.populateNativeAdView(adView, adData);

                    // The field is read once into a local variable, so the null check and the call
                    // use the same listener even if setListener runs in between.
                    AdBannerListener currentListener = this.listener;
                    if (currentListener != null) {
                        currentListener.onLoaded();
                    }
                });
        builder.withNativeAdOptions(AnalyticsConfig.createNativeAdOptions(adChoicesPlacement));

        builder.withAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                AdBannerListener currentListener = NativeBannerAd.this.listener;
                if (currentListener != null) {
                    currentListener.onOpened();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e("dla-admob::24ac2662::0.24.0", NativeBannerAd.this.getClass() + "::" + "AdListener::onAdFailedToLoad() -> "
                        + error);

                // Data is released and cleared first so isLoaded() reports no ad, and the view is
                // removed before the listener is told.
                NativeBannerAd.this.destroy();
                NativeBannerAd.this.adData = null;

                NativeBannerAd.this.removeAdView();

                AdBannerListener currentListener = NativeBannerAd.this.listener;
                if (currentListener != null) {
                    // Integer.MIN_VALUE is reported when no error object arrives, which keeps that
                    // case apart from any code the SDK supplies.
                    currentListener.onFailedToLoad(error != null ? error.getCode()
                            : Integer.MIN_VALUE);
                }

            }

            @Override
            public void onAdLoaded() {
                Log.d("dla-admob::24ac2662::0.24.0", NativeBannerAd.this.getClass() + "::" + "AdListener::onAdLoaded()");
                // Applies the current ad data to the view again. prepareView() skips this when either is
                // missing.
                NativeBannerAd.this.prepareView();
            }
        });

        // The loader is built once here and reused by every load() call.
        this.adLoader = builder.build();
    } // Constructor

    @Override
    public boolean isLoaded() {
        return this.adData != null;
    }
    @Override
    public void detach() {
        // Do Nothing
    }
    @Override
    public void prepareView() {
        try {
            // Does nothing before an ad has loaded, after a failed load has cleared the data, or
            // when the view is missing.
            if (this.adView != null && this.adData != null) {
                AnalyticsConfig.populateNativeAdView(this.adView, this.adData);
            }
        } catch (Throwable ex) {
            Log.e("dla-admob::24ac2662::0.24.0", ex.getMessage(), ex);
        }
    }

    @Override
    public void destroy() {
        // Destroys the loaded ad but keeps the reference, so isLoaded() still returns true afterwards.
        if (this.adData != null) {
            this.adData.destroy();
        }
    }

    @Override
    public void load() {
        this.adLoader.loadAd(AdsConfig.createRequest(this.context));
    }

    public void removeAdView() {
        // The view stays in place; only its placeholders are shown through AnalyticsConfig.
        AnalyticsConfig.showPlaceholders(this.adView);
    }


    @Override
    public int getWidth() {
        // Returns the WRAP_CONTENT layout constant, not a size in pixels, so the width comes from
        // the layout.
        return FrameLayout.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void setListener(AdBannerListener listener) {
        // Setting the same listener again returns early and changes nothing.
        if (this.listener == listener) {
            return;
        }

        this.listener = listener;
    }

    @Override
    public View getView() {
        return this.adView;
    }

} // class
