package com.telvator.sdhzzs.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows the given fragments in order. Only the current page is resumed, so a page's onResume runs
 * each time it is selected.
 */
class FragmentPagerAdapter(
    activity: FragmentActivity,
    private val fragments: List<Fragment>
) : androidx.fragment.app.FragmentPagerAdapter(
    activity.supportFragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
