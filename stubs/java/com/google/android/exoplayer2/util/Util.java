/*
 * Stand-in for ExoPlayer 2.11's class Util (com.google.android.exoplayer2.util.Util): the user
 * agent string, and the audio usage and content type for a legacy stream type.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

public final class Util
{
    private Util()
    {
    }

    public static String getUserAgent( final Context context, final String applicationName )
    {
        String versionName;
        try
        {
            versionName = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        }
        catch( final PackageManager.NameNotFoundException e )
        {
            versionName = "?";
        }
        // The library part of the agent is a fixed string in this stub, while ExoPlayer takes it
        // from its own library info.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.11.8";
    }

    public static int getAudioUsageForStreamType( final int streamType )
    {
        switch( streamType )
        {
            case AudioManager.STREAM_ALARM:
                return AudioAttributes.USAGE_ALARM;
            case AudioManager.STREAM_NOTIFICATION:
                return AudioAttributes.USAGE_NOTIFICATION;
            case AudioManager.STREAM_RING:
                return AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
            case AudioManager.STREAM_VOICE_CALL:
                return AudioAttributes.USAGE_VOICE_COMMUNICATION;
            // STREAM_SYSTEM falls through to USAGE_MEDIA here, while ExoPlayer maps it to
            // USAGE_ASSISTANCE_SONIFICATION.
            default:
                return AudioAttributes.USAGE_MEDIA;
        }
    }

    public static int getAudioContentTypeForStreamType( final int streamType )
    {
        switch( streamType )
        {
            case AudioManager.STREAM_ALARM:
            case AudioManager.STREAM_NOTIFICATION:
            case AudioManager.STREAM_RING:
                return AudioAttributes.CONTENT_TYPE_SONIFICATION;
            case AudioManager.STREAM_VOICE_CALL:
                return AudioAttributes.CONTENT_TYPE_SPEECH;
            // STREAM_SYSTEM gets CONTENT_TYPE_MUSIC here, while ExoPlayer gives it
            // CONTENT_TYPE_SONIFICATION.
            default:
                return AudioAttributes.CONTENT_TYPE_MUSIC;
        }
    }
}
