package com.bratator.react.imageCache;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.imagepipeline.cache.MemoryCache;

/**
 * Trim strategy of the decoded-image memory cache: trims as much as the memory event suggests.
 */
public class BitmapMemoryCacheTrimStrategy implements MemoryCache.CacheTrimStrategy {
    @Override
    public double getTrimRatio(MemoryTrimType trimType) {
        return trimType.getSuggestedTrimRatio();
    }
}
