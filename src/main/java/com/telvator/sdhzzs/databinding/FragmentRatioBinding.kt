package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.ViewFlipper
import com.telvator.sdhzzs.R

class FragmentRatioBinding(val root: View) {
    val diagnosisStates: ViewFlipper = root.findViewById(R.id.diagnosis_states)
}
