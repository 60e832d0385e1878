package throttle

import android.os.SystemClock

/**
 * Lets a held key through at most once every delayMs milliseconds.
 */
class KeyThrottle(private val delayMs: Long) {
    private var lastReadyMillis: Long? = null

    /**
     * True on the first call and whenever delayMs has passed since the last call that returned true.
     */
    fun isReady(): Boolean {
        val now = SystemClock.uptimeMillis()
        val last = lastReadyMillis
        if (last != null && now - last < delayMs) return false
        lastReadyMillis = now
        return true
    }
}
