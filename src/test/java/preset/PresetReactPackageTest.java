package preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratator.react.imageCache.FrescoModuleWithHttpCache;
import com.bratator.react.imageCache.NoOpImageCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.views.image.ReactImageView;

import g8.e_2;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetReactPackageTest {
    @Test
    public void handsCoreModulesWithTheAppsFrescoModule() {
        JsSide js = JsSide.start(new PresetReactPackage());
        assertEquals(false, js.constants("I18nManager").get("isRTL"));
        assertTrue(js.context().getNativeModule(FrescoModule.class) instanceof FrescoModuleWithHttpCache);

        // Initialised, it starts Fresco with the app's config: no disk cache, the HTTP-cached fetcher.
        assertTrue(Fresco.hasBeenInitialized());
        ImagePipelineConfigInterface config = Fresco.getImagePipeline().getConfig();
        assertFalse(config.isDiskCacheEnabled());
        assertTrue(config.getNetworkFetcher() instanceof e_2);
        assertTrue(ImagePipelineFactory.getInstance().getMainFileCache() instanceof NoOpImageCache);
        assertTrue(js.createView("RCTImageView", 1, null) instanceof ReactImageView);
    }
}
