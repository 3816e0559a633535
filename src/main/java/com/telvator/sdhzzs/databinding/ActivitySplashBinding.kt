package com.telvator.sdhzzs.databinding

import android.view.View

/** Its layout has no view that the code reads. */
class ActivitySplashBinding(val root: View)
