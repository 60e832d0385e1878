package com.bratator.react.imageCache;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

/**
 * Sizes of the decoded-image memory cache: a quarter of the heap, at most 256 images.
 */
public class BitmapMemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {
    @Override
    public MemoryCacheParams get() {
        int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE);
        return new MemoryCacheParams(size, 256, size / 4, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
