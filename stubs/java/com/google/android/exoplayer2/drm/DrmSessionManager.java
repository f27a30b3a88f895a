/*
 * Stand-in for ExoPlayer 2.11's interface DrmSessionManager
 * (com.google.android.exoplayer2.drm.DrmSessionManager): only the type is used; the stand-in
 * plays no protected content.
 */
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T>
{
}
