package app.nativead;

/**
 * Holds the color resource ids for the native banner: text and placeholder-background colors,
 * light and dark placeholder variants, the attribution's foreground and background, the list
 * background and the call-to-action button's tint and foreground.
 */
public final class NativeBannerIds {
    public static final int dl_ad_mob__025f9c20__native_banner__text_views            = R.color.dl_ad_mob__025f9c20__native_banner__text_views;

    public static final int dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr = R.color.dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr;

    public static final int dla_admob__ad_attribution__foreground                = R.color.dla_admob__ad_attribution__foreground;
    public static final int dla_admob__ad_attribution__background                = R.color.dla_admob__ad_attribution__background;

    public static final int dl_ad_mob__025f9c20__native_banner__for_list__background       = R.color.dl_ad_mob__025f9c20__native_banner__for_list__background;

    // *** Theme Light/Dark ***
    public static final int dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr__dark = R.color.dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr__dark;
    /**
     * This is the light counterpart of the dark placeholder background above.
     */
    public static final int dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr__light      = R.color.dl_ad_mob__025f9c20__native_banner__text_views__placeholder__bgr__light;

    public static final int dl_ad_mob__025f9c20__native_banner__button__call_to_action__background_tint = R.color.dl_ad_mob__025f9c20__native_banner__button__call_to_action__background_tint;
    public static final int dl_ad_mob__025f9c20__native_banner__button__call_to_action__foreground       = R.color.dl_ad_mob__025f9c20__native_banner__button__call_to_action__foreground;


}
