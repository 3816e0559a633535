package com.telvator.sdhzzs.base

import android.os.SystemClock
import android.view.View

/**
 * Runs block on click, dropping any click that comes within interval ms of the last one that ran.
 */
fun View.throttleClick(interval: Long = 500L, block: View.() -> Unit) {
    var lastClickTime = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime >= interval) {
            lastClickTime = now
            block()
        }
    }
}
