/*
 * Reads and writes the app's persisted preferences as keyed values in SimpleSettingsProvider,
 * grouped into player, ads and audio-effect classes plus top-level user, wizard, channel-list and
 * web-service entries. Getters pass a fallback that applies when nothing is stored, and several
 * setters accept only a fixed set of values and silently ignore the rest. Some switches combine a
 * boolean resource, acting as a master switch, with a stored flag. Writing the country code also
 * restarts RadioChannelsProvider, and recording app use starts a reminder job.
 */
package app.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import app.providers.RadioChannelsProvider;
import app.services.JobService;

import com.radio.online.fm.am.internet.R;

import app.sp.util.TextJoiner;

import broadcast.internal.BroadcastHelper;

import d.sp.ProviderUris;
import d.sp.simplesettings.SimpleSettingsProvider;

public final class AppSettings {

    private AppSettings() {
    }

    /*
     * Settings:
     */

    public static final class PlayerSettings {

        /**
         * Accepts only STREAM_RING or STREAM_MUSIC from storage; a missing entry or any other
         * stored number yields STREAM_MUSIC, so callers always get one of these two.
         */
        public static int getStreamType(Context context) {
            int streamType = SimpleSettingsProvider.Settings.getInt(context, "player.stream_type",
                    AudioManager.STREAM_MUSIC);
            switch (streamType) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    return streamType;
                default:
                    return AudioManager.STREAM_MUSIC;
            }
        }

        /**
         * Other stream types are neither stored nor announced; for a valid one the value is
         * written before the internal broadcast goes out, so a receiver that calls getStreamType
         * afterwards sees the new type.
         */
        public static void setStreamType(Context context, int streamType) {
            switch (streamType) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    SimpleSettingsProvider.Settings.putObject(context, "player.stream_type",
                            Integer.valueOf(streamType));
                    BroadcastHelper.sendInternalAction(context,
                            "e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed");
                    break;
                default:
                    break;
            }
        }

    }

    public static final class AdsSettings {

        /**
         * True only when the resource master switch is on and the stored flag, which defaults to
         * true, has not been turned off; the && skips the settings read when the resource is
         * false.
         */
        public static boolean isRewardedVideosEnabled(Context context) {
            return context.getResources()
                    .getBoolean(R.bool.ads__master__no_ads_rewarded_videos__enabled)
                    && SimpleSettingsProvider.Settings.getBoolean(context,
                    "ads.no_ads_rewarded_videos.enabled", true);
        }

        /**
         * Returns 0 when no ending time has been stored.
         */
        public static long getRewardedVideosEnding(Context context) {
            return SimpleSettingsProvider.Settings.getLong(context,
                    "ads.no_ads_rewarded_videos.ending", 0L);
        }

        /**
         * Ads depend only on the stored subscription flag: no stored flag counts as no
         * subscription, so ads are shown.
         */
        public static boolean shouldShowAds(Context context) {
            return !AppSettings.hasSubscription(context);
        }

        /**
         * The resource master switch is checked first; when it is on, the stored flag decides,
         * defaulting to enabled.
         */
        public static boolean isBackButtonPopupEnabled(Context context) {
            if (!context.getResources()
                    .getBoolean(R.bool.ads__master__popup_on_back_button_exit__enabled)) {
                return false;
            }
            return SimpleSettingsProvider.Settings.getBoolean(context,
                    "ads.back_button_exit.popup.enabled", true);
        }

        public static long getAdBlockTime(Context context) {
            return SimpleSettingsProvider.Settings.getLong(context, "ads.block_time", 0L);
        }
    }

    public static final class AudioEffectsSettings {

        /**
         * The stored flag wins when present; otherwise the resource value is the default.
         */
        public static boolean isAudioEffectsEnabled(Context context) {
            return SimpleSettingsProvider.Settings.getBoolean(context,
                    "features.audio_effects.enabled",
                    context.getResources().getBoolean(R.bool.feature__audio_effects__enabled));
        }
    }

    public static void setWizardShown(Context context, boolean wizardShown) {
        SimpleSettingsProvider.Settings.putObject(context, "wizard.showed", Boolean.valueOf(wizardShown));
    }

    public static int getRadioChannelsSortBy(Context context) {
        int sortBy = SimpleSettingsProvider.Settings.getInt(context, "radio_channels.sort_by", 1);
        // Only sort orders 0 and 1 are supported
        switch (sortBy) {
            case 0:
            case 1:
                return sortBy;
            default:
                return 1;
        }
    }

    public static boolean isWizardShown(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "wizard.showed", false);
    }

    public static int getChannelPlayedCount(Context context) {
        return SimpleSettingsProvider.Settings.getInt(context, "user.channel_played_count", 0);
    }

    /**
     * Values other than 0 and 1 are dropped without writing, matching the range
     * getRadioChannelsSortBy accepts.
     */
    public static void setRadioChannelsSortBy(Context context, int sortBy) {
        switch (sortBy) {
            case 0:
            case 1:
                SimpleSettingsProvider.Settings.putObject(context, "radio_channels.sort_by",
                        Integer.valueOf(sortBy));
                break;
            default:
                break;
        }
    }

    public static void setRadioChannelsLastUpdate(Context context, long millis) {
        SimpleSettingsProvider.Settings.putObject(context, "radio_channels.last_update", Long.valueOf(millis));
    }

    public static long getLastAppUse(Context context) {
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_app_use", 0L);
    }

    /**
     * Writes the current wall-clock time as the last use, then starts the job service's
     * use-reminder update.
     */
    public static void recordAppUse(Context context) {
        setLastAppUse(context, System.currentTimeMillis());
        JobService.ServiceIntentBuilder.forUseReminderUpdate(context).start();
    }

    public static void setLastPlayingStreamId(Context context, long streamId) {
        SimpleSettingsProvider.Settings.putObject(context, "user.last_playing_stream_id",
                Long.valueOf(streamId));
    }

    /**
     * Locking on AppSettings.class makes concurrent calls run the store and the provider restart
     * one after another.
     */
    public static void setWebServiceCountryCode(Context context, String countryCode) {
        synchronized (AppSettings.class) {
            final String cc = TextJoiner.toPlainString(countryCode);
            // An empty result after TextJoiner.toPlainString leaves the stored code and the
            // provider untouched.
            if (TextUtils.isEmpty(cc))
                return;
            SimpleSettingsProvider.Settings.putString(context, "web_service.country_code", cc);
            // Restarts the locally running RadioChannelsProvider after the new code is stored; the
            // client is released in finally even when the cast or restart throws.
            try {
                ContentProviderClient cl = context.getContentResolver()
                        .acquireContentProviderClient(ProviderUris.getContentUri(context,
                                RadioChannelsProvider.class,
                                RadioChannelsProvider.RadioChannels.class));
                try {
                    final RadioChannelsProvider provider =
                            (RadioChannelsProvider) cl.getLocalContentProvider();
                    provider.restart();
                } finally {
                    cl.release();
                }
            } catch (Throwable e) {
                Log.e("APP::worldRadio#37-1.2.10",
                        String.valueOf(AppSettings.class)
                                + "#setWebServiceCountryCode() -> failed to restart RadioChannelsProvider",
                        e);
            }
        }
    }

    /**
     * Trims the stored value; if nothing non-empty is stored, the string resource supplies the
     * default code.
     */
    public static String getWebServiceCountryCode(Context context) {
        final String cc = TextJoiner.toTrimmedString(
                SimpleSettingsProvider.Settings.getString(context, "web_service.country_code"), true);
        if (TextUtils.isEmpty(cc))
            return context.getString(R.string.web_service__country_code);
        return cc;
    }

    /**
     * Reads, adds one and writes back, returning the new count; with 4 stored it writes and
     * returns 5, and with nothing stored it returns 1.
     */
    public static int incrementChannelPlayedCount(Context context) {
        int newVal = getChannelPlayedCount(context) + 1;
        SimpleSettingsProvider.Settings.putObject(context, "user.channel_played_count", Integer.valueOf(newVal));
        return newVal;
    }

    public static boolean hasSubscription(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "user.has_subscription", false);
    }

    /**
     * Returns -1 when no stream id has been stored.
     */
    public static long getLastPlayingStreamId(Context context) {
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_playing_stream_id", -1L);
    }

    public static void setLastAppUse(Context context, long millis) {
        SimpleSettingsProvider.Settings.putObject(context, "user.last_app_use", Long.valueOf(millis));
    }

    public static int getAppStartCount(Context context) {
        return SimpleSettingsProvider.Settings.getInt(context, "app.start_count", 0);
    }

    public static boolean isAcceptedToRateApp(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "user.accepted_to_rate_app",
                false);
    }

    public static void setAcceptedToRateApp(Context context, boolean value) {
        SimpleSettingsProvider.Settings.putObject(context, "user.accepted_to_rate_app", Boolean.valueOf(value));
    }

    /**
     * Only player types -1 and 0 are written; any other value is ignored without error.
     */
    public static void setLastPlayerType(Context context, int playerType) {
        switch (playerType) {
            case -1:
            case 0:
                SimpleSettingsProvider.Settings.putObject(context, "user.last_player_type",
                        Integer.valueOf(playerType));
                break;
        }

    }

    public static void setLastWorkingRadioRegionId(Context context, long lastWorkingRegionId) {
        SimpleSettingsProvider.Settings.putObject(context, "user.last_working_radio_region_id",
                Long.valueOf(lastWorkingRegionId));
    }

    /**
     * Returns -1 when no region has been recorded.
     */
    public static long getLastWorkingRadioRegionId(Context context) {
        return SimpleSettingsProvider.Settings.getLong(context,
                "user.last_working_radio_region_id", -1L);
    }

    public static void setDeviceLastScreenOff(Context context, long timeMillis) {
        SimpleSettingsProvider.Settings.putObject(context, "device.last_screen_off", Long.valueOf(timeMillis));
    }
}
