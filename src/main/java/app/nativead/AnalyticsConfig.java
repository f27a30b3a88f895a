/*
 * Connects a loaded native ad to the views of a native ad layout. getAdUnitId and
 * createNativeAdOptions set up the load, and showPlaceholders prepares the layout before an ad
 * arrives. populateNativeAdView binds each asset through bindText, hides the placeholders, and
 * registers the ad with the NativeAdView last.
 */
package app.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.AdsConfig;

/**
 * Binds native ads to the views of the native ad layouts (ids in NativeAdIds).
 */
public final class AnalyticsConfig
{
    /**
     * The given ad unit, or the default native unit when it is null.
     */
    public static String getAdUnitId(final String adUnitId)
    {
        // A null id gives the default unit from AdsConfig; any other id is used as given.
        return adUnitId != null ? adUnitId : AdsConfig.adUnit.nativeAdUnitId;
    }

    /**
     * Options with the AdChoices icon at the given corner, top right when null.
     */
    public static NativeAdOptions createNativeAdOptions(final Integer adChoicesPlacement)
    {
        // A null placement puts the AdChoices icon at the top right.
        return new NativeAdOptions.Builder()
            .setAdChoicesPlacement(adChoicesPlacement != null ? adChoicesPlacement : NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .build();
    }

    /**
     * Shows each asset of the ad in its view (an asset the ad lacks hides its view), hides the
     * placeholders and hands the views and the ad to the NativeAdView.
     */
    public static void populateNativeAdView(final NativeAdView adView, final NativeAdData adData)
    {
        final TextView headline = adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__text__headline);
        // bindText returns the view whether or not it shows text, so the NativeAdView still knows
        // about asset views that are hidden.
        adView.setHeadlineView(bindText(headline, adData.getHeadline()));
        adView.setBodyView(bindText(adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__text__body), adData.getBody()));
        adView.setCallToActionView(bindText(adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__button__call_to_action), adData.getCallToAction()));
        adView.setAdvertiserView(bindText(adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__text__advertiser), adData.getAdvertiser()));
        adView.setStoreView(bindText(adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__text__store), adData.getStore()));
        adView.setPriceView(bindText(adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__text__price), adData.getPrice()));

        final ImageView icon = adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__image__app_icon);
        final NativeAd.Image image = adData.getIcon();
        // A layout without an icon view skips the icon; an ad without an icon hides the view and
        // clears its image.
        if(icon != null) {
            icon.setImageDrawable(image != null ? image.getDrawable() : null);
            icon.setVisibility(image != null ? View.VISIBLE : View.GONE);
            adView.setIconView(icon);
        }
        final RatingBar stars = adView.findViewById(NativeAdIds.dl_ad_mob__025f9c20__rating_bar__stars);
        final Double rating = adData.getStarRating();
        if(stars != null) {
            // A missing rating resets the bar to 0 and hides it.
            stars.setRating(rating != null ? rating.floatValue() : 0f);
            stars.setVisibility(rating != null ? View.VISIBLE : View.GONE);
            adView.setStarRatingView(stars);
        }
        // The placeholders are hidden only after the asset views have been filled.
        setPlaceholdersVisible(adView, false);
        // The ad is set after all asset views are registered, because the NativeAdView tracks the
        // views it has been given when the ad is set.
        adView.setNativeAd(adData.getNativeAd());
    }

    /**
     * Hides the asset views and shows the placeholders, as before a load.
     */
    public static void showPlaceholders(final NativeAdView adView)
    {
        // Only the headline and body views are hidden here; the other asset views keep their
        // current state.
        for(final int id : new int[]{
            NativeAdIds.dl_ad_mob__025f9c20__text__headline,
            NativeAdIds.dl_ad_mob__025f9c20__text__body,
        }) {
            final View view = adView.findViewById(id);
            if(view != null) {
                view.setVisibility(View.GONE);
            }
        }
        setPlaceholdersVisible(adView, true);
    }

    private static void setPlaceholdersVisible(final NativeAdView adView, final boolean visible)
    {
        for(final int id : new int[]{
            NativeAdIds.dl_ad_mob__025f9c20__text__headline__placeholder,
            NativeAdIds.dl_ad_mob__025f9c20__text__body__placeholder,
        }) {
            final View view = adView.findViewById(id);
            if(view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static View bindText(final View view, final String text)
    {
        // A null view or one that is not a TextView is returned unchanged.
        if(view instanceof TextView) {
            ((TextView)view).setText(text);
            // Only null hides the view; an empty string leaves it visible.
            view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
