package app.nativead;

/**
 * Exposes string resource ids under constant names so that code refers to them through this class.
 * There are two parallel groups of six ids: app id, publisher id, and banner, interstitial,
 * rewarded video and native advanced ad unit ids. The first group has a default segment in each
 * name and the second group does not.
 */
public final class AdStringIds {
    public static final int dl_ad_mob__025f9c20__ad                  = R.string.dl_ad_mob__025f9c20__ad;

    // *** Ads ***
    public static final int dl_ad_mob__025f9c20__ad_mob__default__app_id                     = R.string.dl_ad_mob__025f9c20__ad_mob__default__app_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__default__publisher_id               = R.string.dl_ad_mob__025f9c20__ad_mob__default__publisher_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__default__banner_ad_unit_id          = R.string.dl_ad_mob__025f9c20__ad_mob__default__banner_ad_unit_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__default__interstitial_ad_unit_id    = R.string.dl_ad_mob__025f9c20__ad_mob__default__interstitial_ad_unit_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__default__rewarded_video_ad_unit_id  = R.string.dl_ad_mob__025f9c20__ad_mob__default__rewarded_video_ad_unit_id;
    public static final int dl_ad_mob__025f9c20__ad_mob__default__native_ad_advanced_ad_unit_id = R.string.dl_ad_mob__025f9c20__ad_mob__default__native_ad_advanced_ad_unit_id;

    /**
     * These are the same six kinds of id as the group above, without the default segment in their
     * names.
     */
    public static final int dl_ad_mob__025f9c20__ad_mob__app_id                     = R.string.dl_ad_mob__025f9c20__ad_mob__app_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__publisher_id               = R.string.dl_ad_mob__025f9c20__ad_mob__publisher_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__banner_ad_unit_id          = R.string.dl_ad_mob__025f9c20__ad_mob__banner_ad_unit_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__interstitial_ad_unit_id    = R.string.dl_ad_mob__025f9c20__ad_mob__interstitial_ad_unit_id;

    public static final int dl_ad_mob__025f9c20__ad_mob__rewarded_video_ad_unit_id   = R.string.dl_ad_mob__025f9c20__ad_mob__rewarded_video_ad_unit_id;
    public static final int dl_ad_mob__025f9c20__ad_mob__native_ad_advanced_ad_unit_id = R.string.dl_ad_mob__025f9c20__ad_mob__native_ad_advanced_ad_unit_id;

}
