/*
 * Stand-in for the com.drake:statusbar library, which no registry here serves: the three calls
 * the app makes, handed on to utilcodex's BarUtils.
 */
package com.drake.statusbar

import android.app.Activity
import androidx.annotation.ColorInt
import com.blankj.utilcode.util.BarUtils

/** Lets the content reach under a transparent status bar; darkMode picks dark bar icons. */
fun Activity.immersive(darkMode: Boolean = false) {
    BarUtils.transparentStatusBar(this)
    darkMode(darkMode)
}

/** Dark status bar icons (for a light background) when darkMode is true, light ones otherwise. */
fun Activity.darkMode(darkMode: Boolean = true) {
    BarUtils.setStatusBarLightMode(this, darkMode)
}

fun Activity.statusBarColor(@ColorInt color: Int) {
    BarUtils.setStatusBarColor(this, color)
}
