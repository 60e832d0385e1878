/*
 * Starts the JS side with the preset package and checks that it provides React's core modules with
 * the app's own Fresco module. That module sets Fresco up with no disk cache and an HTTP-cached
 * network fetcher. The test then fetches one poster twice through that fetcher from a local server
 * and counts server requests, to show the second fetch is answered from the cache.
 */
package preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratator.react.imageCache.FrescoModuleWithHttpCache;
import com.bratator.react.imageCache.HttpCacheNetworkFetcher;
import com.bratator.react.imageCache.NoOpImageCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseConsumer;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.facebook.imagepipeline.producers.SettableProducerContext;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.views.image.ReactImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PresetReactPackageTest {
    @Test
    @SuppressWarnings("unchecked")
    public void handsCoreModulesWithTheAppsFrescoModule() {
        JsSide js = JsSide.start(new PresetReactPackage());
        // A constant from I18nManager shows the core modules are registered.
        assertEquals(false, js.constants("I18nManager").get("isRTL"));
        assertTrue(js.context().getNativeModule(FrescoModule.class) instanceof FrescoModuleWithHttpCache);

        // Initialised, it starts Fresco with the app's config: no disk cache, the HTTP-cached fetcher.
        assertTrue(Fresco.hasBeenInitialized());
        // Fresco's global pipeline is read after the package starts, so its config is the one the
        // app's module installed.
        ImagePipelineConfigInterface config = Fresco.getImagePipeline().getConfig();
        assertFalse(config.isDiskCacheEnabled());
        assertTrue(config.getNetworkFetcher() instanceof HttpCacheNetworkFetcher);
        // The main file cache is a no-op cache, in line with the disabled disk cache.
        assertTrue(ImagePipelineFactory.getInstance().getMainFileCache() instanceof NoOpImageCache);
        // The image view manager is registered as well.
        assertTrue(js.createView("RCTImageView", 1, null) instanceof ReactImageView);

        // Two fetches of one poster through the app's network fetcher make one server request: the fetcher's
        // HTTP cache answers the second.
        LocalServer server = LocalServer.start();
        NetworkFetcher<FetchState> fetcher = (NetworkFetcher<FetchState>) config.getNetworkFetcher();
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        // Records each outcome as a number: the byte count read on success, -1 on failure and 0 on
        // cancellation, so the final list shows what each fetch did.
        NetworkFetcher.Callback callback = new NetworkFetcher.Callback() {
            @Override
            public void onResponse(InputStream response, int length) throws IOException {
                sizes.add(response.readAllBytes().length);
            }

            @Override
            public void onFailure(Throwable throwable) {
                sizes.add(-1);
            }

            @Override
            public void onCancellation() {
                sizes.add(0);
            }
        };
        Consumer<EncodedImage> pipeline = new BaseConsumer<EncodedImage>() { // the fetcher hands it nothing itself
            @Override
            protected void onNewResultImpl(EncodedImage image, int status) {}

            @Override
            protected void onFailureImpl(Throwable throwable) {}

            @Override
            protected void onCancellationImpl() {}
        };
        for (int i = 1; i <= 2; i++) {
            // A distinct request id for each pass, both for the same URL.
            ProducerContext context = new SettableProducerContext(ImageRequest.fromUri(server.media("thumbs-1.jpg")),
                    "poster" + i, null, null, ImageRequest.RequestLevel.FULL_FETCH, false, false, Priority.HIGH, config);
            fetcher.fetch(fetcher.createFetchState(pipeline, context), callback);
            // Copied into an effectively final local so the lambda can use it.
            int fetched = i;
            // Waits for each fetch's callback before starting the next, so the second fetch begins
            // after the first has finished.
            JsSide.idleUntil(() -> sizes.size() == fetched);
        }
        // Both fetches returned the full 562-byte file, yet the server saw only one request.
        assertEquals(List.of(562, 562), sizes);
        assertEquals(1, server.requests().size());
        server.close();
    }
}
