package com.telvator.sdhzzs.base

import android.os.SystemClock
import android.view.View

private const val THROTTLE_INTERVAL = 500L

/**
 * Runs block on click, dropping any click that comes within THROTTLE_INTERVAL ms of the last one
 * that ran.
 */
fun View.throttleClick(block: View.() -> Unit) {
    var lastClickTime = -THROTTLE_INTERVAL
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime >= THROTTLE_INTERVAL) {
            lastClickTime = now
            block()
        }
    }
}
