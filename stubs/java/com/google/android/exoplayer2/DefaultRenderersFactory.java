/*
 * Stand-in for ExoPlayer 2.11's class DefaultRenderersFactory
 * (com.google.android.exoplayer2.DefaultRenderersFactory): builds the audio renderers through the
 * overridable buildAudioRenderers, one MediaCodecAudioRenderer writing to a DefaultAudioSink.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory
{
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;

    public DefaultRenderersFactory( final Context context )
    {
        this.context = context;
    }

    @Override
    public Renderer[] createRenderers( final Handler eventHandler, @Nullable final AudioRendererEventListener audioRendererEventListener, @Nullable final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager )
    {
        final ArrayList<Renderer> renderers = new ArrayList<>();
        buildAudioRenderers( context, EXTENSION_RENDERER_MODE_OFF, MediaCodecSelector.DEFAULT, drmSessionManager, false, false, new AudioProcessor[0], eventHandler, audioRendererEventListener, renderers );
        return renderers.toArray( new Renderer[0] );
    }

    protected void buildAudioRenderers(
            final Context context,
            final int extensionRendererMode,
            final MediaCodecSelector mediaCodecSelector,
            @Nullable final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            final boolean playClearSamplesWithoutKeys,
            final boolean enableDecoderFallback,
            final AudioProcessor[] audioProcessors,
            final Handler eventHandler,
            @Nullable final AudioRendererEventListener eventListener,
            final ArrayList<Renderer> out )
    {
        // drmSessionManager, playClearSamplesWithoutKeys and extensionRendererMode are ignored
        // here, unlike the library, which passes the first two to MediaCodecAudioRenderer and adds
        // extension audio renderers when the mode is not OFF.
        out.add( new MediaCodecAudioRenderer( context, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, new DefaultAudioSink( AudioCapabilities.getCapabilities( context ), audioProcessors ) ) );
    }
}
