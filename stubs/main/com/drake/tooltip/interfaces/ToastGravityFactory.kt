/*
 * Stand-in for the com.drake:tooltip library (see com.drake.tooltip.Tooltip.kt).
 */
package com.drake.tooltip.interfaces

import android.content.Context
import android.widget.Toast

/** Makes short toasts placed at gravity, moved by the offsets in pixels. */
class ToastGravityFactory(
    private val gravity: Int,
    private val xOffset: Int = 0,
    private val yOffset: Int = 0
) {
    fun create(context: Context, message: CharSequence): Toast {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
            setGravity(gravity, xOffset, yOffset)
        }
    }
}
