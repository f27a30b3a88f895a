package app.nativead;

import com.radio.online.fm.am.internet.R;

/**
 * Holds the layout resource ids for the ad attribution view and for the two unified native ad
 * layouts, a general one and one for lists.
 */
public final class NativeAdLayoutIds {

    public static final int dl_ad_mob__025f9c20__ad_attribution                     = R.layout.dl_ad_mob__025f9c20__ad_attribution;
    public static final int dl_ad_mob__025f9c20__ad_mob__native_ad__unified         = R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified;
    public static final int dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists = R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists;

}
