package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvator.sdhzzs.R

class FragmentHomepageBinding(val root: View) {
    val startOptimize: View = root.findViewById(R.id.start_optimize)
    val gameGrid: LinearLayout = root.findViewById(R.id.game_grid)
    val schemeList: LinearLayout = root.findViewById(R.id.scheme_list)
    val gameOptimizationCard: View = root.findViewById(R.id.game_optimization_card)
    val optimizationLabel: TextView = root.findViewById(R.id.optimization_label)
    val optimizationTitle: TextView = root.findViewById(R.id.optimization_title)
    val optimizationDescription: TextView = root.findViewById(R.id.optimization_description)
    val optimizationIconContainer: View = root.findViewById(R.id.optimization_icon_container)
    val optimizationIcon: ImageView = root.findViewById(R.id.optimization_icon)
    val startOptimizeText: TextView = root.findViewById(R.id.start_optimize_text)
    val deviceStatusText: TextView = root.findViewById(R.id.device_status_text)
}
