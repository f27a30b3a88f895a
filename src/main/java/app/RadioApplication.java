/*
 * Builds the process-wide image pipeline as the application starts, so any image view created
 * later finds it ready.
 */
package app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Initialises Fresco once per process, before any service, receiver or screen loads an image.
 * Pooled Java buffers instead of native memory keep decoding working where Fresco's native
 * libraries are not loaded.
 */
public class RadioApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The null argument leaves Fresco's view settings at their defaults; only the pipeline is
        // configured here.
        Fresco.initialize( this, ImagePipelineConfig.newBuilder( this ).setMemoryChunkType( MemoryChunkType.BUFFER_MEMORY ).build(), null, false );
    }
}
