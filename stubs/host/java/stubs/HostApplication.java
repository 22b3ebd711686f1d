// Robolectric host setup, not app code: Fresco's native code can't load in the JVM, so after
// GApplication starts Fresco it is started again with the same cache key factory, Java memory
// and native code turned off.
package stubs;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.CdnRequestFactory;
import quavilia.hot.anime.girls.GApplication;

public class HostApplication extends GApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.shutDown();
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this);
        builder.setCacheKeyFactory(CdnRequestFactory.getInstance(getPackageName()));
        builder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, builder.build());
    }
}
