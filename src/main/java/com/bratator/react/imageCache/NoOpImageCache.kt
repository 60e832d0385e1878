package com.bratator.react.imageCache

import J3.q_2
import R2.a_2
import S2.d_2
import S2.j_2
import T2.k_2

/**
 * Cache that never stores anything: every lookup misses and writes are dropped.
 */
class NoOpImageCache : k_2 {

    override fun a() = Unit

    /**
     * Always null, so callers treat every lookup as a miss.
     */
    override fun b(key: d_2): a_2? {
        return null
    }

    override fun c(key: d_2): Boolean {
        return false
    }

    /**
     * The writer is never invoked, so nothing is stored.
     */
    override fun d(
        key: d_2,
        writer: j_2
    ): a_2? {
        return null
    }

    override fun e(key: d_2): Boolean {
        return false
    }

    override fun f(key: d_2): Boolean {
        return false
    }

    override fun g(key: d_2) = Unit

    companion object NoOpImageCacheFactory {

        /**
         * The argument is ignored and each call returns a new instance.
         */
        private fun createNoOpImageCache(
            @Suppress("UNUSED_PARAMETER") it: T2.d_2
        ): k_2 {
            return NoOpImageCache()
        }

        fun getFactory(): q_2 {
            return q_2 {
                createNoOpImageCache(it)
            }
        }
    }
}
