package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.TextView
import com.telvator.sdhzzs.R

class ActivityStartGameBinding(val root: View) {
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvContent: TextView = root.findViewById(R.id.tv_content)
    val startOptimize: View = root.findViewById(R.id.start_optimize)
}
