/*
 * Wraps a Google Mobile Ads NativeAd and takes a snapshot of its headline, body, call to action,
 * icon, advertiser, store, star rating and price at construction. Each getter asks the live ad
 * first and falls back to the snapshot only when the ad now returns null. Every getter returns
 * null when the wrapped ad is null. destroy() releases the wrapped ad and leaves the snapshot in
 * place.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdData {

    private final NativeAd nativeAd;

    private final String body;

    private final String callToAction;

    private final NativeAd.Image icon;

    private final String headline;

    private final String price;

    private final String store;

    /**
     * This is a boxed Double, so a missing rating stays null instead of becoming 0.0.
     */
    private final Double starRating;

    private final String advertiser;

    public NativeAdData(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        if (nativeAd != null) {
            headline = nativeAd.getHeadline();
            body = nativeAd.getBody();
            callToAction = nativeAd.getCallToAction();
            icon = nativeAd.getIcon();
            advertiser = nativeAd.getAdvertiser();
            store = nativeAd.getStore();
            starRating = nativeAd.getStarRating();
            price = nativeAd.getPrice();
        } else {
            // With no ad every snapshot field is null, which keeps all final fields assigned on
            // both branches.
            headline = body = callToAction = price = store = advertiser = null;
            icon = null;
            starRating = null;
        }
    } // NativeAdData

    public void destroy() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public String getPrice() {
        // The null-ad check comes first, so the snapshot is never used when there is no ad. It is
        // only used when the ad returned a price at construction and returns null now.
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getPrice();
        // For example, a price of "Free" at construction and null now gives "Free", while a
        // non-null current value always wins.
        return result != null ? result : this.price;
    }
    public String getBody() {
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getBody();
        return result != null ? result : this.body;
    }
    public String getCallToAction() {
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getCallToAction();
        return result != null ? result : this.callToAction;
    }

    public String getHeadline() {
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getHeadline();
        return result != null ? result : this.headline;
    }
    public NativeAd.Image getIcon() {
        if (this.nativeAd == null) {
            return null;
        }
        NativeAd.Image result = this.nativeAd.getIcon();
        return result != null ? result : this.icon;
    }

    public String getAdvertiser() {
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getAdvertiser();
        return result != null ? result : this.advertiser;
    }

    public Double getStarRating() {
        if (this.nativeAd == null) {
            return null;
        }
        Double result = this.nativeAd.getStarRating();
        return result != null ? result : this.starRating;
    }

    public String getStore() {
        if (this.nativeAd == null) {
            return null;
        }
        String result = this.nativeAd.getStore();
        return result != null ? result : this.store;
    }
}
