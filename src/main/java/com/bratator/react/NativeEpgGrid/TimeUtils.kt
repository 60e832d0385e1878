/*
 * Time helpers: minutes to milliseconds, and truncation to a multiple.
 */
package com.bratator.react.NativeEpgGrid

fun minutesToMillis(minutes: Int): Double {
    return minutes * 60.0 * 1000.0
}

/**
 * Truncates toward zero, so 125.0 with 60 gives 120 and -125.0 gives -120.
 */
fun floorToMultiple(value: Double, multiple: Long): Long {
    return (value / multiple).toLong() * multiple
}
