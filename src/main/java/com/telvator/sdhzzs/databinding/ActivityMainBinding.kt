package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.FixedViewPager

class ActivityMainBinding(val root: View) {
    val vp2: FixedViewPager = root.findViewById(R.id.vp2)
    val navHome: View = root.findViewById(R.id.nav_home)
    val ivNavHome: ImageView = root.findViewById(R.id.iv_nav_home)
    val tvNavHome: TextView = root.findViewById(R.id.tv_nav_home)
    val navGame: View = root.findViewById(R.id.nav_game)
    val ivNavGame: ImageView = root.findViewById(R.id.iv_nav_game)
    val tvNavGame: TextView = root.findViewById(R.id.tv_nav_game)
    val navDiagnosis: View = root.findViewById(R.id.nav_diagnosis)
    val ivNavDiagnosis: ImageView = root.findViewById(R.id.iv_nav_diagnosis)
    val tvNavDiagnosis: TextView = root.findViewById(R.id.tv_nav_diagnosis)
    val navMine: View = root.findViewById(R.id.nav_mine)
    val ivNavMine: ImageView = root.findViewById(R.id.iv_nav_mine)
    val tvNavMine: TextView = root.findViewById(R.id.tv_nav_mine)
}
