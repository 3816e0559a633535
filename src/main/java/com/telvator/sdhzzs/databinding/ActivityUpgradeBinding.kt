package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.TextView
import com.telvator.sdhzzs.R

class ActivityUpgradeBinding(val root: View) {
    val tvVersion: TextView = root.findViewById(R.id.tv_version)
    val tvContent: TextView = root.findViewById(R.id.tv_content)
    val tvUpdate: TextView = root.findViewById(R.id.tv_update)
}
