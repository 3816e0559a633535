package com.telvator.sdhzzs.performance

import android.view.View
import android.widget.TextView

/**
 * 排名选项按钮点击监听，转交给 onOptionClick 处理
 */
class ClassFragmentRankClickListener(
    private val countRef: kotlin.jvm.internal.Ref.IntRef,
    private val index: Int,
    private val items: MutableList<TimelineItem>,
    private val config: ClassFragment.GameConfig,
    private val startView: TextView,
    private val fragment: ClassFragment,
    private val endView: TextView,
    private val option: ClassFragment.RankOption,
    private val otherOption: ClassFragment.RankOption,
    private val value: Double
    ) : View.OnClickListener {
    /**
     * Hands the captured state and the clicked view to onOptionClick, with the clicked view last;
     * this listener holds nothing else.
     */
    override fun onClick(view: View) {
        onOptionClick(countRef, index, items, config, startView, fragment, endView, option, otherOption, value, view)
    }
}
