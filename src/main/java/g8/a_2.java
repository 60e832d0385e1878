package g8;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.imagepipeline.cache.MemoryCache;

/**
 * Trim strategy of the decoded-image memory cache: trims as much as the memory event suggests.
 */
public class a_2 implements MemoryCache.CacheTrimStrategy {
    @Override
    public double getTrimRatio(MemoryTrimType trimType) {
        return trimType.getSuggestedTrimRatio();
    }
}
