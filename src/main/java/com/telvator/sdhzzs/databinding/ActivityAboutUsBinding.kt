package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.TextView
import com.telvator.sdhzzs.R

class ActivityAboutUsBinding(val root: View) {
    val versionName: TextView = root.findViewById(R.id.versionName)
}
