/*
 * Robolectric tests for MineFragment and the pages it opens: the record list built from the
 * usage_report_data preferences, clearing it, and the agreement, privacy, contact and about pages.
 * Records reach the store in three ways: by driving the app, through
 * UsageReportStore.recordOptimization, or as raw JSON put under optimization_reports. The list is
 * then checked through the fragment's binding. Pages opened from the list are built from the
 * intent the main activity fired and checked for their bar title, their content and a back button
 * that finishes them.
 */
package com.telvator.sdhzzs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telvator.sdhzzs.TestSupport.app
import com.telvator.sdhzzs.TestSupport.advance
import com.telvator.sdhzzs.TestSupport.awaitStarted
import com.telvator.sdhzzs.TestSupport.start
import com.telvator.sdhzzs.TestSupport.startMain
import com.telvator.sdhzzs.TestSupport.tap
import com.telvator.sdhzzs.homepage.HomePageFragment
import com.telvator.sdhzzs.homepage.StartGameActivity
import com.telvator.sdhzzs.homepage.UsageReportStore
import com.telvator.sdhzzs.mine.AboutUsActivity
import com.telvator.sdhzzs.mine.ContactActivity
import com.telvator.sdhzzs.mine.MineFragment
import com.telvator.sdhzzs.splash.MainActivity
import com.telvator.sdhzzs.splash.WebViewActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * Raw store of the records; tests write malformed data here directly to reach the fallback
     * paths.
     */
    private val prefs get() = app.getSharedPreferences("usage_report_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestSupport.resetProcess()

    private fun mine(): Pair<MainActivity, MineFragment> {
        val main = startMain()
        tap(main.findViewById(R.id.nav_mine))
        // Index 3 is the mine page, the fourth in the pager; the cast fails if another fragment
        // sits there.
        return main to main.supportFragmentManager.fragments[3] as MineFragment
    }

    private fun open(main: Activity, view: View): Activity {
        tap(view)
        // Builds whichever activity the tap started; callers cast it to the page they expect.
        return start(awaitStarted(main)).get()
    }

    private fun MineFragment.count() = binding.recordCount.text.toString()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Collects the texts of every TextView under v, depth first in child order; other views add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Checks a row's title, detail and icon resource, and that icon and check mark carry the same
     * SRC_ATOP tint, accent unless another colour is passed.
     */
    private fun assertRow(m: MineFragment, i: Int, title: String, detail: String, icon: Int, color: Int = R.color.home_accent) {
        val row = m.binding.recordList.getChildAt(i)
        assertEquals(title, text(row, R.id.record_title))
        assertEquals(detail, text(row, R.id.record_description))
        val image = row.findViewById<ImageView>(R.id.record_icon)
        // The title is the failure message, so a wrong icon names its row.
        assertEquals(title, icon, shadowOf(image.drawable).createdFromResId)
        val filter = PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP)
        assertEquals(filter, image.colorFilter)
        assertEquals(filter, row.findViewById<ImageView>(R.id.record_check).colorFilter)
    }

    /** A home scheme and StartGameActivity make records; the page lists and clears them. */
    @Test
    fun recordsMadeByTheAppAreListedNewestFirstAndCleared() {
        val main = startMain()
        val home = main.supportFragmentManager.fragments[0] as HomePageFragment
        tap(home.binding.schemeList.getChildAt(3)) // 网络优先, no game chosen
        // Waits past the dialog's 5000 ms upper bound so the scheme record is written before the
        // game flow starts.
        advance(5_100)
        tap((home.binding.gameGrid.getChildAt(0) as ViewGroup).getChildAt(0)) // 和平精英
        val game = open(main, home.binding.startOptimize) as StartGameActivity
        tap(game.binding.startOptimize)

        tap(main.findViewById(R.id.nav_mine))
        val m = main.supportFragmentManager.fragments[3] as MineFragment
        // The header joins the app name and the version.
        assertEquals("闪电画质助手120帧 1.0.0", m.binding.aboutDescription.text.toString())
        assertEquals("2 条", m.count())
        assertEquals(2, m.binding.recordList.childCount)
        assertEquals(View.GONE, m.binding.recordEmptyText.visibility)
        // Newest first: the StartGameActivity record sits above the scheme record made before it.
        assertRow(m, 0, "和平精英优化完成", "画质优化 · 画质优化已完成", R.mipmap.ic_display)
        assertRow(m, 1, "通用游戏环境优化完成", "网络优先 · 检查网络并打开网络设置，方案应用成功", R.mipmap.ic_wifi_cyan)
        // The date column shows the month and day of recordedAt in the device zone, each padded to
        // two digits.
        val at = JSONArray(prefs.getString("optimization_reports", null)).getJSONObject(0).getLong("recordedAt")
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        assertEquals("%02d/%02d".format(day.monthValue, day.dayOfMonth), text(m.binding.recordList.getChildAt(0), R.id.record_date))
        assertTrue(m.binding.clearRecords.isEnabled)
        // Clear is fully opaque and enabled while records exist; once empty it is disabled at 0.55
        // alpha.
        assertEquals(1f, m.binding.clearRecords.alpha)

        tap(m.binding.clearRecords)
        assertEquals("记录已删除", ShadowToast.getTextOfLatestToast())
        // Clearing removes the key itself rather than storing an empty list.
        assertFalse(prefs.contains("optimization_reports"))
        assertEquals("0 条", m.count())
        assertEquals(0, m.binding.recordList.childCount)
        assertEquals(View.GONE, m.binding.recordList.visibility)
        assertEquals(View.VISIBLE, m.binding.recordEmptyText.visibility)
        assertFalse(m.binding.clearRecords.isEnabled)
        assertEquals(0.55f, m.binding.clearRecords.alpha)
    }

    /** Blank fields fall back to fixed text, failures are warning-coloured, the first keyword picks the icon. */
    @Test
    fun rowsFallBackForBlankFieldsAndPickTheIconByFirstKeyword() {
        // The entry without fields goes in first, so it becomes the oldest row.
        prefs.edit().putString("optimization_reports", "[{}]").commit() // no fields, no time
        // Each name holds a keyword that picks the icon; 网络操控 holds two, and the earlier one, 网络,
        // wins over 操控.
        val icons = listOf(
            "段位计算" to R.mipmap.ic_calculator, "计时提醒" to R.mipmap.ic_timer,
            "诊断" to R.mipmap.ic_nav_diagnosis_console, "操控调校" to R.mipmap.ic_control,
            "网络操控" to R.mipmap.ic_wifi_cyan
        )
        icons.forEach { UsageReportStore.recordOptimization(app, "王者荣耀", it.first, true, "") }
        // Blank game and function with a failure: the row falls back to a default game and
        // function and uses the warning colour.
        UsageReportStore.recordOptimization(app, "", "", false, "")
        val (_, m) = mine()

        assertEquals("7 条", m.count())
        // The failed blank record is the newest, so it is row 0.
        assertRow(m, 0, "未知游戏优化未完成", "画质优化 · 优化流程未完成", R.mipmap.ic_display, R.color.home_warning)
        icons.reversed().forEachIndexed { i, (name, icon) ->
            assertRow(m, i + 1, "王者荣耀优化完成", "$name · 优化流程已完成", icon)
        }
        // The entry without fields gets a different detail fallback and, with no time, a
        // placeholder date.
        assertRow(m, 6, "未知游戏优化未完成", "画质优化 · 未提供结果说明", R.mipmap.ic_display, R.color.home_warning)
        assertEquals("--/--", text(m.binding.recordList.getChildAt(6), R.id.record_date))
    }

    /** A stored list that is not JSON reads as empty: the empty text shows and clear is dimmed and disabled. */
    @Test
    fun unreadableStoreShowsTheEmptyState() {
        // Not JSON: reading yields no records instead of failing.
        prefs.edit().putString("optimization_reports", "not json").commit()
        val (_, m) = mine()
        assertEquals("0 条", m.count())
        assertEquals(0, m.binding.recordList.childCount)
        assertEquals(View.VISIBLE, m.binding.recordEmptyText.visibility)
        assertFalse(m.binding.clearRecords.isEnabled)
        assertEquals(0.55f, m.binding.clearRecords.alpha)
    }

    /** The list follows the store on each resume (20 at most, no duplicate rows); clear rereads the store. */
    @Test
    fun listRefreshesOnResumeAndClearRereadsTheStore() {
        // 21 records, g0 to g20; only the 20 newest are listed, so g0 is gone.
        repeat(21) { UsageReportStore.recordOptimization(app, "g$it", "画质优化", true, "ok") }
        val (main, m) = mine()
        assertEquals("20 条", m.count())
        assertEquals("g20优化完成", text(m.binding.recordList.getChildAt(0), R.id.record_title))

        // Written while the page already exists; the next resume, reached by switching tabs, must
        // pick it up.
        UsageReportStore.recordOptimization(app, "暗区突围", "画质优化", true, "ok")
        tap(main.findViewById(R.id.nav_home))
        tap(main.findViewById(R.id.nav_mine))
        // Still 20 rows, not 21: the list is rebuilt rather than appended to, and the cap drops
        // the oldest.
        assertEquals("20 条", m.count())
        assertEquals(20, m.binding.recordList.childCount)
        assertEquals("暗区突围优化完成", text(m.binding.recordList.getChildAt(0), R.id.record_title))
        assertEquals("g20优化完成", text(m.binding.recordList.getChildAt(1), R.id.record_title))

        UsageReportStore.clearOptimizationRecords(app) // emptied after the page was drawn
        tap(m.binding.clearRecords)
        // Clear checks the store at tap time, not the drawn list, so it reports that nothing is
        // left to delete.
        assertEquals("暂无可删除记录", ShadowToast.getTextOfLatestToast())
    }

    /** Agreement and privacy open their URLs in WebViewActivity; page title in the bar; back. */
    @Test
    fun agreementAndPrivacyOpenTheirPagesInTheWebView() {
        val (main, m) = mine()
        // Two rows, each expected to load its own page.
        for ((row, url) in listOf(m.binding.rlClean to "https://app.example/user.html", m.binding.rlPrivacy to "https://app.example/privacy.html")) {
            val web = open(main, row) as WebViewActivity
            val webView = web.binding.webView
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
            // A title passed through the chrome client must show in the bar.
            shadowOf(webView).webChromeClient.onReceivedTitle(webView, "页面$url")
            assertEquals("页面$url", text(web.window.decorView, R.id.actionTitle))
            tap(web.findViewById(R.id.actionLeft))
            assertTrue(web.isFinishing)
        }
        // Started with an intent carrying no extras; the test expects the WebView's last loaded
        // URL to be empty.
        val bare = start(Intent(app, WebViewActivity::class.java)).get() as WebViewActivity
        assertEquals("", shadowOf(bare.binding.webView).lastLoadedUrl)
    }

    /** Message opens the contact page, about the about page; both with a titled bar and back. */
    @Test
    fun contactAndAboutPagesShowServiceAndVersion() {
        val (main, m) = mine()
        val contact = open(main, m.binding.rlMessage) as ContactActivity
        assertEquals("联系我们", text(contact.window.decorView, R.id.actionTitle))
        // The content area holds exactly two texts, a heading and a contact line.
        assertEquals(listOf("客服中心", "客服邮箱：service@app.example"), texts(contact.findViewById(R.id.fl_content)))
        tap(contact.findViewById(R.id.actionLeft))
        assertTrue(contact.isFinishing)

        val about = open(main, m.binding.rlAbout) as AboutUsActivity
        assertEquals("关于我们", text(about.window.decorView, R.id.actionTitle))
        assertEquals(listOf("闪电画质助手120帧", "当前版本 1.0.0"), texts(about.findViewById(R.id.fl_content)))
        tap(about.findViewById(R.id.actionLeft))
        assertTrue(about.isFinishing)
    }

    /** The header and about page show the installed version; a blank one falls back to 1.0.0 in the header. */
    @Test
    fun versionShownIsTheInstalledOne() {
        // The installed version is changed in place before mine() builds the page, so the header
        // must show the new value.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "2.3.4"
        val (main, m) = mine()
        assertEquals("闪电画质助手120帧 2.3.4", m.binding.aboutDescription.text.toString())
        val about = open(main, m.binding.rlAbout) as AboutUsActivity
        assertEquals("当前版本 2.3.4", about.binding.versionName.text.toString())

        // A version that is only a space makes a newly built header fall back to 1.0.0.
        info.versionName = " "
        assertEquals("闪电画质助手120帧 1.0.0", mine().second.binding.aboutDescription.text.toString())
    }
}
