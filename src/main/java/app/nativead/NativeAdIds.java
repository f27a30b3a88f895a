/*
 * Holds the view ids used inside the native ad layouts: the rating stars, the attribution, the
 * text views, the call-to-action button, the app icon and the media view. The headline, media and
 * body ids each have a matching __placeholder id.
 */
package app.nativead;

import com.radio.online.fm.am.internet.R;

public final class NativeAdIds {

    public static final int dl_ad_mob__025f9c20__rating_bar__stars = R.id.dl_ad_mob__025f9c20__rating_bar__stars;

    public static final int dl_ad_mob__025f9c20__ad_attribution = R.id.dl_ad_mob__025f9c20__ad_attribution;

    public static final int dl_ad_mob__025f9c20__text__headline__placeholder = R.id.dl_ad_mob__025f9c20__text__headline__placeholder;
    public static final int dl_ad_mob__025f9c20__text__advertiser = R.id.dl_ad_mob__025f9c20__text__advertiser;
    public static final int dl_ad_mob__025f9c20__text__headline = R.id.dl_ad_mob__025f9c20__text__headline;
    public static final int dl_ad_mob__025f9c20__text__store = R.id.dl_ad_mob__025f9c20__text__store;
    public static final int dl_ad_mob__025f9c20__text__price = R.id.dl_ad_mob__025f9c20__text__price;

    public static final int dl_ad_mob__025f9c20__button__call_to_action = R.id.dl_ad_mob__025f9c20__button__call_to_action;

    public static final int dl_ad_mob__025f9c20__image__app_icon = R.id.dl_ad_mob__025f9c20__image__app_icon;
    public static final int dl_ad_mob__025f9c20__media = R.id.dl_ad_mob__025f9c20__media;
    public static final int dl_ad_mob__025f9c20__media__placeholder = R.id.dl_ad_mob__025f9c20__media__placeholder;


    public static final int dl_ad_mob__025f9c20__text__body = R.id.dl_ad_mob__025f9c20__text__body;
    public static final int dl_ad_mob__025f9c20__text__body__placeholder = R.id.dl_ad_mob__025f9c20__text__body__placeholder;

}
