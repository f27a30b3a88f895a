/*
 * Holds the store listing address that PlayStoreLauncher opens.
 */
package app.utils;

public final class StoreUrls {

    public static final String PLAY_STORE_URL =
            "https://play.google.com/store/apps/details?id=com.radio.online.fm.am.internet";

}
