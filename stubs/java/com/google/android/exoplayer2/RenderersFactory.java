/*
 * Stand-in for ExoPlayer 2.11's interface RenderersFactory
 * (com.google.android.exoplayer2.RenderersFactory). The library's createRenderers also takes the
 * video, text and metadata outputs; the stand-in builds audio renderers only.
 */
package com.google.android.exoplayer2;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

public interface RenderersFactory
{
    Renderer[] createRenderers( Handler eventHandler, @Nullable AudioRendererEventListener audioRendererEventListener, @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager );
}
