package com.npaw.analytics.video

import java.util.concurrent.ConcurrentSkipListSet

/**
 * Utility class for generating unique view IDs based on timestamps.
 */
internal class ViewIdProvider {

    /**
     * Kept in ascending order, so stale ids sit at the head.
     */
    private val usedIds = ConcurrentSkipListSet<Long>()

    /**
     * Ids at or above the current time stay reserved, so calls within the same millisecond still
     * skip them.
     */
    private fun cleanUpOldIds() {

        val currentTime = System.currentTimeMillis()
        val iterator = usedIds.iterator()
        while (iterator.hasNext()) {

            val id = iterator.next()
            if (id < currentTime) {
                iterator.remove()
            } else {
                // as soon as we hit something that doesn't need removing don't continue because we are ordered
                break
            }
        }
    }

    /**
     * Synchronized so the contains check and the add happen as one step.
     */
    @Synchronized
    fun nextViewId(): Long {

        cleanUpOldIds()

        val currentTimeMillis = System.currentTimeMillis()
        var uniqueId = currentTimeMillis

        // If two calls land at time 1000, they get 1000 and 1001.
        while (usedIds.contains(uniqueId)) {
            uniqueId++
        }

        usedIds.add(uniqueId)
        return uniqueId
    }
}
