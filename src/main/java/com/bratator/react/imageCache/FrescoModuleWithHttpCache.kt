/*
 * Builds the Fresco image pipeline for a React Native app so that images are fetched through
 * HttpCacheNetworkFetcher while Fresco's own disk cache is switched off. It does this in three
 * ways: every disk size limit is zero, the file cache factory yields NoOpImageCache, and the disk
 * cache flag is false. Bitmap and encoded memory caches get custom trim and params suppliers.
 */
package com.bratator.react.imageCache

import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.imagepipeline.core.ImagePipelineConfig

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.fresco.FrescoModule

class FrescoModuleWithHttpCache(
    context: ReactApplicationContext
) : FrescoModule(
    context,
    true,
    createConfig(context)
) {

    companion object {

        /**
         * Lives in the companion because its result is passed to the superclass constructor,
         * before any instance exists.
         */
        fun createConfig(context: ReactApplicationContext): ImagePipelineConfig {
            return FrescoModule.getDefaultConfigBuilder(context)
                .setBitmapMemoryCacheTrimStrategy(BitmapMemoryCacheTrimStrategy())
                .setBitmapMemoryCacheParamsSupplier(BitmapMemoryCacheParamsSupplier())
                .setNetworkFetcher(HttpCacheNetworkFetcher(context))
                .setMainDiskCacheConfig(
                    DiskCacheConfig.newBuilder(context)
                        .setMaxCacheSize(0)
                        .setMaxCacheSizeOnLowDiskSpace(0)
                        .setMaxCacheSizeOnVeryLowDiskSpace(0)
                        .build()
                )
                .setFileCacheFactory(NoOpImageCache.getFactory())
                .setDiskCacheEnabled(false)
                .setEncodedMemoryCacheParamsSupplier(EncodedMemoryCacheParamsSupplier())
                .build()
        }
    }
}
