package com.bratator.react.imageCache;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

/**
 * Sizes of the encoded-image memory cache: a sixteenth of the heap, one image at most an eighth of it.
 */
public class EncodedMemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {
    @Override
    public MemoryCacheParams get() {
        int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE);
        return new MemoryCacheParams(size, Integer.MAX_VALUE, size, Integer.MAX_VALUE, size / 8);
    }
}
