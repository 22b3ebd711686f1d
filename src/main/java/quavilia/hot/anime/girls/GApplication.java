/*
 * Sets up the app process: it starts the analytics SDK with manual page tracking, then initializes
 * Fresco with CdnRequestFactory as the cache key factory, which DetailFragment relies on for
 * disk-cache lookups. If that configuration throws, Fresco starts with defaults.
 */
package quavilia.hot.anime.girls;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

import app.core.CdnRequestFactory;

public class GApplication extends Application {

	@Override
	public void onCreate() {

		super.onCreate();
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE,  null);
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);

		try {
			ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this);
			builder.setCacheKeyFactory(CdnRequestFactory.getInstance(getPackageName()));
			ImagePipelineConfig config = builder.build();
			Fresco.initialize(this, config);
		} catch (Exception e) {
			Fresco.initialize(this);
			e.printStackTrace();
		}
	}
}
