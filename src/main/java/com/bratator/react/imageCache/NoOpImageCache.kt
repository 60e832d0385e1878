/*
 * Implements Fresco's FileCache so that every lookup reports a miss, size and count read zero, and
 * every clear, trim or remove does nothing. The companion hands the pipeline a FileCacheFactory
 * that ignores its DiskCacheConfig and builds a new NoOpImageCache on each call.
 */
package com.bratator.react.imageCache

import com.facebook.binaryresource.BinaryResource
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.WriterCallback
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.cache.disk.DiskStorage
import com.facebook.cache.disk.FileCache
import com.facebook.imagepipeline.core.FileCacheFactory

/**
 * Cache that never stores anything: every lookup misses and writes are dropped.
 */
class NoOpImageCache : FileCache {

    override fun clearAll() = Unit

    override fun isEnabled() = false

    override fun getSize() = 0L

    override fun getCount() = 0L

    /**
     * Returns zero since there are never entries to expire.
     */
    override fun clearOldEntries(cacheExpirationMs: Long) = 0L

    override fun getDumpInfo() = DiskStorage.DiskDumpInfo()

    override fun trimToMinimum() = Unit

    override fun trimToNothing() = Unit

    override fun getResource(key: CacheKey): BinaryResource? {
        return null
    }

    override fun hasKeySync(key: CacheKey): Boolean {
        return false
    }

    override fun insert(
        key: CacheKey,
        writer: WriterCallback
    ): BinaryResource? {
        // The writer callback is never invoked, so the encoded bytes are dropped and callers get
        // no resource back.
        return null
    }

    override fun hasKey(key: CacheKey): Boolean {
        return false
    }

    override fun probe(key: CacheKey): Boolean {
        return false
    }

    override fun remove(key: CacheKey) = Unit

    companion object NoOpImageCacheFactory {

        private fun createNoOpImageCache(
            @Suppress("UNUSED_PARAMETER") config: DiskCacheConfig
        ): FileCache {
            return NoOpImageCache()
        }

        fun getFactory(): FileCacheFactory {
            // it is the DiskCacheConfig the pipeline passes in.
            return FileCacheFactory {
                createNoOpImageCache(it)
            }
        }
    }
}
