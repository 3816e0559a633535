package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telvator.sdhzzs.R

class FragmentMineBinding(val root: View) {
    val aboutDescription: TextView = root.findViewById(R.id.about_description)
    val rlClean: View = root.findViewById(R.id.rlClean)
    val rlPrivacy: View = root.findViewById(R.id.rlPrivacy)
    val rlMessage: View = root.findViewById(R.id.rlMessage)
    val rlAbout: View = root.findViewById(R.id.rlAbout)
    val clearRecords: View = root.findViewById(R.id.clear_records)
    val recordList: LinearLayout = root.findViewById(R.id.record_list)
    val recordCount: TextView = root.findViewById(R.id.record_count)
    val recordEmptyText: TextView = root.findViewById(R.id.record_empty_text)
}
