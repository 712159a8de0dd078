/*
 * The host's part at the application's start (Robolectric stands in for the device): Robolectric uses
 * this class in place of UltimaApplication when it is on the classpath.
 */
package ru.vellanix.apps.ultima;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

public class TestUltimaApplication extends UltimaApplication {

    @Override
    public void onCreate() {
        // No native library dir under Robolectric: SoLoader (called by Fresco) must not load any.
        SoLoader.setInTestMode();
        // A device without Play Store: billing can't be bound, so the library never initializes.
        shadowOf(this).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        super.onCreate();
        // Fresco's native memory and transcoder need its native libraries too: the host uses the Java ones.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
    }
}
