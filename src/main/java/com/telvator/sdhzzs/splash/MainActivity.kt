/*
 * Hosts the four main tabs in a pager and a custom bottom bar whose items map one-to-one by index
 * to the pages. initView binds the pager and bar items, then onCreate builds the pages and wires
 * the bar, which restyles all items on each selection. initData offers an upgrade when the
 * configured version number is higher than the installed one, and the back key needs a second
 * press within two seconds before the task is sent to the background.
 */
package com.telvator.sdhzzs.splash

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.drake.statusbar.immersive
import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineActivity
import com.telvator.sdhzzs.base.FixedViewPager
import com.telvator.sdhzzs.base.FragmentPagerAdapter
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.ActivityMainBinding
import com.telvator.sdhzzs.homepage.HomePageFragment
import com.telvator.sdhzzs.homepage.UpgradeActivity
import com.telvator.sdhzzs.mine.MineFragment
import com.telvator.sdhzzs.performance.ClassFragment
import com.telvator.sdhzzs.ratio.RatioFragment
import com.telvator.sdhzzs.utils.StringUtils

class MainActivity : EngineActivity<ActivityMainBinding>(R.layout.activity_main) {

    private lateinit var viewPager: FixedViewPager
    private lateinit var navigationItems: List<NavigationItem>
    private val fragments = ArrayList<Fragment>()
    /**
     * Starts at 0, so the first back press always shows the hint.
     */
    private var exitTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a state restore, a fresh instance is launched in a cleared task and setup is
        // skipped, so restored fragments are not reused.
        if (savedInstanceState != null) {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            return
        }
        immersive(darkMode = false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.home_background)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.home_background)
        initPages()
        initBottomNavigation()
    }

    override fun initView() {
        // viewPager and navigationItems must be assigned here before initPages and
        // initBottomNavigation read them in onCreate.
        viewPager = binding.vp2
        navigationItems = listOf(
            NavigationItem(binding.navHome, binding.ivNavHome, binding.tvNavHome),
            NavigationItem(binding.navGame, binding.ivNavGame, binding.tvNavGame),
            NavigationItem(binding.navDiagnosis, binding.ivNavDiagnosis, binding.tvNavDiagnosis),
            NavigationItem(binding.navMine, binding.ivNavMine, binding.tvNavMine)
        )
    }

    override fun initData() {
        // A newer version on the config server offers the upgrade; a version that is not a number
        // offers nothing.
        val serverVersion = SerialConfig.versionCode.toIntOrNull() ?: return
        // For example, a configured "12" against installed version 11 opens the upgrade screen; an
        // equal value does nothing.
        if (serverVersion > StringUtils.getAppVersionCode()) {
            UpgradeActivity.start(this)
        }
    }

    private fun initPages() {
        // Clearing first keeps the list at exactly four pages if this runs again.
        fragments.clear()
        // This order must match navigationItems, since a bar index selects the same pager index.
        fragments.add(HomePageFragment())
        fragments.add(ClassFragment())
        fragments.add(RatioFragment())
        fragments.add(MineFragment())
        viewPager.adapter = FragmentPagerAdapter(this, fragments)
        // Keeping all four pages offscreen means none is recreated when switching tabs.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.currentItem = 0
    }

    private fun initBottomNavigation() {
        navigationItems.forEachIndexed { index, item ->
            item.container.throttleClick {
                // Clicks are throttled so rapid taps do not re-select repeatedly.
                selectNavigation(index)
            }
        }
        // Selects the first tab so the bar styling matches the initial page.
        selectNavigation(0)
    }

    private fun selectNavigation(position: Int) {
        viewPager.currentItem = position
        val activeColor = ContextCompat.getColor(this, R.color.home_accent)
        val mutedColor = ContextCompat.getColor(this, R.color.home_muted)
        // Every item is restyled, so the previously selected one is reset to the muted colour and
        // a transparent background.
        navigationItems.forEachIndexed { index, item ->
            val selected = index == position
            val color = if (selected) activeColor else mutedColor
            item.container.setBackgroundResource(if (selected) R.drawable.bg_home_nav_selected else android.R.color.transparent)
            item.icon.setColorFilter(color)
            item.label.setTextColor(color)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Presses at t and t+1500ms send the task back; a second press at t+2500ms only shows
            // the hint again and restarts the window.
            if (System.currentTimeMillis() - exitTime > 2000) {
                toast(R.string.click_again_return_desktop)
                exitTime = System.currentTimeMillis()
            } else {
                // The activity is kept alive in the background rather than finished.
                moveTaskToBack(true)
            }
            // The back key is always consumed here, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Groups one bar entry's clickable container with the icon and label that are tinted on
     * selection.
     */
    private data class NavigationItem(
        val container: View,
        val icon: ImageView,
        val label: TextView
    )
}
