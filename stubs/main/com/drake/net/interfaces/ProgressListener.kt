/*
 * Stand-in for the com.drake:net library (see com.drake.net.Net.kt).
 */
package com.drake.net.interfaces

import com.drake.net.component.Progress

abstract class ProgressListener {
    /** Called on the transfer's thread after every chunk. */
    abstract fun onProgress(p: Progress)
}
