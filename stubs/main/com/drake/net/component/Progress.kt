/*
 * Stand-in for the com.drake:net library (see com.drake.net.Net.kt).
 */
package com.drake.net.component

/** Bytes moved so far of a transfer; totalByteCount is -1 or 0 when the size is not known. */
class Progress(
    var currentByteCount: Long = 0L,
    var totalByteCount: Long = 0L
) {
    /** Whole percent done, 0 while the size is unknown. */
    fun progress(): Int = if (totalByteCount <= 0L) 0 else (currentByteCount * 100L / totalByteCount).toInt()
}
