package com.bratator.react.imageCache

import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.imagepipeline.core.ImagePipelineConfig

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.fresco.FrescoModule

import g8.b_2
import g8.e_2

class FrescoModuleWithHttpCache(
    context: ReactApplicationContext
) : FrescoModule(
    context,
    true,
    createConfig(context)
) {

    companion object {

        /**
         * Lives in the companion because it runs as a superclass constructor argument, before any
         * instance exists.
         */
        fun createConfig(context: ReactApplicationContext): ImagePipelineConfig {
            // The NoOpImageCache factory gives a cache where every lookup misses and writes are
            // dropped.
            return FrescoModule.getDefaultConfigBuilder(context)
                .setBitmapMemoryCacheTrimStrategy(g8.a_2())
                .setBitmapMemoryCacheParamsSupplier(g8.d_2())
                .setNetworkFetcher(e_2(context))
                .setMainDiskCacheConfig(
                    DiskCacheConfig.newBuilder(context)
                        .setMaxCacheSize(0)
                        .setMaxCacheSizeOnLowDiskSpace(0)
                        .setMaxCacheSizeOnVeryLowDiskSpace(0)
                        .build()
                )
                .setFileCacheFactory(NoOpImageCache.getFactory())
                .setDiskCacheEnabled(false)
                .setEncodedMemoryCacheParamsSupplier(b_2())
                .build()
        }
    }
}
