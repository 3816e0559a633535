package com.telvator.sdhzzs.performance

import android.view.View
import android.widget.TextView

/**
 * 切换按钮点击监听，转交给 onToggleClick 处理
 */
class ClassFragmentToggleClickListener(
    private val isEnabled: Boolean,
    private val countRef: kotlin.jvm.internal.Ref.IntRef,
    private val index: Int,
    private val config: ClassFragment.GameConfig,
    private val view: TextView,
    private val fragment: ClassFragment,
    private val items: MutableList<TimelineItem>,
    private val isFlagged: Boolean,
    private val value: Double
    ) : View.OnClickListener {
    /**
     * this.view is the TextView captured at creation; the bare view is the clicked one and goes
     * last.
     */
    override fun onClick(view: View) {
        onToggleClick(isEnabled, countRef, index, config, this.view, fragment, items, isFlagged, value, view)
    }
}
