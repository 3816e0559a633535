/*
 * Robolectric tests that drive MainActivity through the TestSupport helpers and check the bottom
 * bar, the Back key, the home page's game grid and scheme list, and StartGameActivity. Each test
 * first calls TestSupport.resetProcess, then most start the main screen, find its single
 * HomePageFragment and tap views, moving the clock with advance where timed work runs. Outcomes
 * are read from bindings, toasts and dialogs, and from the stored state: records through
 * UsageReportStore and the scheme flag in the home_page_state preferences. The last tests follow a
 * record from StartGameActivity onto the MineFragment list.
 */
package com.telvator.sdhzzs

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telvator.sdhzzs.TestSupport.advance
import com.telvator.sdhzzs.TestSupport.app
import com.telvator.sdhzzs.TestSupport.awaitStarted
import com.telvator.sdhzzs.TestSupport.launch
import com.telvator.sdhzzs.TestSupport.start
import com.telvator.sdhzzs.TestSupport.startMain
import com.telvator.sdhzzs.TestSupport.tap
import com.telvator.sdhzzs.homepage.HomePageFragment
import com.telvator.sdhzzs.homepage.StartGameActivity
import com.telvator.sdhzzs.homepage.UsageReportStore
import com.telvator.sdhzzs.mine.MineFragment
import com.telvator.sdhzzs.performance.ClassFragment
import com.telvator.sdhzzs.ratio.RatioFragment
import com.telvator.sdhzzs.splash.MainActivity
import com.telvator.sdhzzs.splash.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's bottom bar and Back, the home page's games and schemes, StartGameActivity. */
@RunWith(RobolectricTestRunner::class)
class MainAndHomeTest {
    /**
     * Names in the order the grid is expected to show them, which is also the order of the index
     * that game() takes.
     */
    private val games = listOf("和平精英", "英雄联盟手游", "王者荣耀", "暗区突围")
    /**
     * Dialog status texts paired with the lowest percent each is expected from; a percent p maps
     * to the last stage whose threshold is at most p, so 60 gives the third.
     */
    private val stages = listOf("正在分析当前运行环境" to 0, "正在匹配推荐参数" to 25, "正在应用优化配置" to 55, "正在完成最终检查" to 85)
    /**
     * Read through a getter on each use, not when the test class is built.
     */
    private val accent get() = app.getColor(R.color.home_accent)
    private val muted get() = app.getColor(R.color.home_muted)

    @Before
    fun setUp() = TestSupport.resetProcess()

    /**
     * single() fails unless exactly one HomePageFragment is attached.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<HomePageFragment>().single()
    /**
     * The grid holds rows of two cells: index i is cell i % 2 of row i / 2, so index 3 is the
     * second cell of the second row.
     */
    private fun game(home: HomePageFragment, i: Int) = (home.binding.gameGrid.getChildAt(i / 2) as ViewGroup).getChildAt(i % 2)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun records() = UsageReportStore.readOptimizationRecords(app)
    /**
     * Reads the flag the home page stores when a scheme finishes; it is false when the key was
     * never written.
     */
    private fun schemeApplied() = app.getSharedPreferences("home_page_state", Context.MODE_PRIVATE).getBoolean("scheme_applied", false)
    /**
     * Resource id the background was inflated from, as Robolectric records it; tests compare it
     * with drawable ids to tell selected from unselected states.
     */
    private fun bgRes(view: View) = shadowOf(view.background).createdFromResId
    /**
     * Sends both a down and an up for Back, as a real key press does.
     */
    private fun back(main: MainActivity) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    /**
     * The four card texts in a fixed order: label, title, button text, device status.
     */
    private fun card(home: HomePageFragment) = home.binding.run {
        listOf(optimizationLabel, optimizationTitle, startOptimizeText, deviceStatusText).map { it.text.toString() }
    }

    /** Selects game i on the home page, starts optimising and returns the StartGameActivity it opens. */
    private fun openStartGame(main: MainActivity, i: Int): StartGameActivity {
        tap(game(home(main), i))
        tap(home(main).binding.startOptimize)
        // start builds the activity from the intent that awaitStarted returns; the cast fails if
        // that activity is not StartGameActivity.
        return start(awaitStarted(main)).get() as StartGameActivity
    }

    @Test
    fun bottomBarSelectsEachPageAndSwipesDoNotTurnPages() {
        val main = startMain()
        val b = main.binding
        // Each entry pairs a bottom-bar container with its icon and label, in the pager's page
        // order.
        val items = listOf(b.navHome to (b.ivNavHome to b.tvNavHome), b.navGame to (b.ivNavGame to b.tvNavGame),
            b.navDiagnosis to (b.ivNavDiagnosis to b.tvNavDiagnosis), b.navMine to (b.ivNavMine to b.tvNavMine))
        val pages = listOf(HomePageFragment::class, ClassFragment::class, RatioFragment::class, MineFragment::class)
        // Starts at page 1 and ends at 0, so every item is both selected and later unselected, and
        // home is checked after it was left.
        for (page in listOf(1, 2, 3, 0)) {
            tap(items[page].first)
            assertEquals(page, b.vp2.currentItem)
            // Exactly the selected page's fragment is resumed; any other resumed fragment makes
            // the lists differ.
            assertEquals(listOf(pages[page]), main.supportFragmentManager.fragments.filter { it.isResumed }.map { it::class })
            items.forEachIndexed { i, (container, views) ->
                val color = if (i == page) accent else muted
                assertEquals("item $i", i == page, bgRes(container) == R.drawable.bg_home_nav_selected)
                assertEquals(color, views.second.currentTextColor)
                // The icon is tinted with SRC_ATOP in the same colour as the label.
                assertEquals(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), (views.first as ImageView).colorFilter)
            }
        }

        // A fast drag from right to left, which turns a plain ViewPager to the next page.
        val t = SystemClock.uptimeMillis()
        val y = b.vp2.height / 2f
        // Starts at 90% of the width; after five moves of x/6 the finger sits at x/6, about 15% of
        // the width.
        val x = b.vp2.width * 0.9f
        b.vp2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (k in 1..5) b.vp2.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * k, MotionEvent.ACTION_MOVE, x - k * x / 6, y, 0))
        b.vp2.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x / 6, y, 0))
        // Lets any settle or fling run out before the page is checked; the pager must still be on
        // page 0.
        advance(1000)
        assertEquals(0, b.vp2.currentItem)
    }

    @Test
    fun backToastsFirstAndMovesTheTaskBackWithinTwoSeconds() {
        val main = startMain()
        // Counted first so the later asserts look only at toasts this test adds.
        val toasts = ShadowToast.shownToastCount()
        back(main)
        assertEquals(app.getString(R.string.click_again_return_desktop), ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(main).isTaskMovedToBack)

        back(main) // a moment later, inside the window
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
        // The second press inside the window adds no toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())

        // The window is measured with System.currentTimeMillis, which the main clock does not move.
        Thread.sleep(2100)
        // Outside the window a press counts as a first press again: a new toast, and the activity
        // is not finishing.
        back(main)
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
    }

    @Test
    fun tappingAGameSelectsItAndUnselectsTheOthers() {
        val home = home(startMain())
        // Four games laid out as two rows of two.
        assertEquals(2, home.binding.gameGrid.childCount)
        assertEquals(games, (0..3).map { game(home, it).text(R.id.game_name) })
        for (picked in listOf(2, 0)) {
            tap(game(home, picked))
            games.indices.forEach { i ->
                val status = game(home, i).findViewById<TextView>(R.id.game_status)
                val selected = i == picked
                // Only the picked game's status names it; picking 0 after 2 must reset game 2 to
                // the prompt text.
                assertEquals(if (selected) "已选择${games[i]}" else "点击选择", status.text.toString())
                assertEquals(if (selected) accent else muted, status.currentTextColor)
                assertEquals(if (selected) R.drawable.bg_home_game_selected else R.drawable.bg_home_game_unselected,
                    bgRes(game(home, i).findViewById(R.id.selection_state)))
            }
        }
    }

    @Test
    fun applyingASchemeRunsTheDialogThenRecordsAndShowsTheAppliedState() {
        val home = home(startMain())
        val list = home.binding.schemeList
        // Ten scheme rows, each needing a name, a description and an icon.
        assertEquals(10, list.childCount)
        (0 until 10).map { list.getChildAt(it) }.forEach { row ->
            assertTrue(row.text(R.id.scheme_name).isNotBlank() && row.text(R.id.scheme_description).isNotBlank())
            assertTrue(row.findViewById<ImageView>(R.id.scheme_icon).drawable != null)
        }
        assertEquals("专注开黑", list.getChildAt(0).text(R.id.scheme_name))
        assertEquals(listOf("游戏优化", "优化你的游戏体验", "开始优化", "待优化"), card(home))

        // tap waits 600 ms before it clicks; each drawn frame moves the clock on as well.
        val clicked = SystemClock.elapsedRealtime() + 600
        tap(list.getChildAt(0))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("正在应用专注开黑", dialog.text(R.id.scheme_optimization_title))
        assertEquals("通用游戏环境 · 推荐方案", dialog.text(R.id.scheme_optimization_game))
        var elapsed = 0L
        val seen = mutableListOf<Pair<Int, String>>()
        // Polls every 100 ms and gives up at 6000, so a dialog that never closes ends the loop
        // rather than hanging.
        while (dialog.isShowing && elapsed <= 6000) {
            val percent = dialog.text(R.id.scheme_optimization_percent).removeSuffix("%").toInt()
            // percent = elapsed * 100 / duration, with the duration between 3000 and 5000 ms; the
            // clock bounds it from above, as frames can move the clock past the advanced time.
            val clock = SystemClock.elapsedRealtime() - clicked
            // Lower bound: a 5000 ms run gives at least elapsed/50, e.g. 40 at 2000 ms; upper
            // bound: a 3000 ms run gives at most clock/30, capped at 99 while the dialog shows.
            assertTrue("$percent% at $elapsed ms", percent in (elapsed / 50)..minOf(99, clock / 30))
            seen += percent to dialog.text(R.id.scheme_optimization_status)
            advance(100)
            elapsed += 100
        }
        // Advanced time at closing must fall in the same 3000 to 5000 ms range.
        assertTrue("closed after $elapsed ms", elapsed in 3000..5000)
        assertEquals(0 to stages[0].first, seen.first())
        // Each status must match its percent's stage, e.g. 30% shows the second stage because 25 ≤
        // 30 < 55.
        seen.forEach { (p, stage) -> assertEquals("at $p%", stages.last { p >= it.second }.first, stage) }
        // All four stages appear, in order, none skipped.
        assertEquals(stages.map { it.first }, seen.map { it.second }.distinct())
        assertEquals(listOf("100%", "方案应用完成"), listOf(dialog.text(R.id.scheme_optimization_percent), dialog.text(R.id.scheme_optimization_status)))

        // With no game chosen, one successful record holds the fallback game name and the scheme's
        // name.
        assertEquals(listOf(Triple("通用游戏环境", "专注开黑", true)), records().map { Triple(it.gameName, it.functionName, it.success) })
        assertTrue(schemeApplied())
        assertEquals("应用成功，请选中游戏点击开始优化", ShadowToast.getTextOfLatestToast())
        // The card switches to its applied texts and its background to the applied drawable.
        assertEquals(listOf("方案已应用", "选择游戏开始优化", "请选择游戏", "已应用"), card(home))
        assertEquals(R.drawable.bg_home_optimize_card_applied, bgRes(home.binding.gameOptimizationCard))
    }

    @Test
    fun schemeForASelectedGameIgnoresASecondTapAndSurvivesARestart() {
        val home = home(startMain())
        tap(game(home, 1))
        // Row 3 is a different scheme from row 0, as its name in the record below shows.
        tap(home.binding.schemeList.getChildAt(3))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("英雄联盟手游 · 推荐方案", dialog.text(R.id.scheme_optimization_game))
        tap(home.binding.schemeList.getChildAt(7)) // while the dialog shows
        tap(home.binding.schemeList.getChildAt(3))
        // Taps while the dialog shows open no new dialog, so the latest is still the first.
        assertSame(dialog, ShadowDialog.getLatestDialog())

        // 5000 ms covers the longest run the previous test allows.
        advance(5000)
        assertFalse(dialog.isShowing)
        assertEquals(listOf(Triple("英雄联盟手游", "网络优先", true)), records().map { Triple(it.gameName, it.functionName, it.success) })
        // With a game selected, the applied card names that game and offers to start.
        assertEquals(listOf("方案已应用", "准备优化英雄联盟手游", "开始优化", "待启动"), card(home))

        // A new start builds the home page again from what was stored; the game choice is not kept.
        val again = home(startMain())
        // The applied flag is read back, so the card shows the applied texts for the case with no
        // game.
        assertEquals(listOf("方案已应用", "选择游戏开始优化", "请选择游戏", "已应用"), card(again))
    }

    @Test
    fun leavingWhileASchemeRunsClosesTheDialogAndRecordsNothing() {
        // The MainActivity controller is kept, which startMain does not return, so the test can
        // pause, stop and destroy the activity.
        MyApplication.grantPrivacyConsent(app)
        val controller = start(awaitStarted(launch().get()))
        tap(home(controller.get() as MainActivity).binding.schemeList.getChildAt(0))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // Tearing the activity down must dismiss the dialog; advancing past the run afterwards
        // checks that no record or flag is written later.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        advance(5000)
        assertEquals(emptyList<Any>(), records())
        assertFalse(schemeApplied())
    }

    @Test
    fun startOptimisingNeedsAGameThenOpensStartGameWithIt() {
        val main = startMain()
        val home = home(main)
        // Without a selected game the button only shows a toast and starts nothing.
        tap(home.binding.startOptimize)
        assertEquals(app.getString(R.string.select_game_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        val startGame = openStartGame(main, 3)
        assertEquals("暗区突围", startGame.binding.tvTitle.text.toString())
        // The new page shows the picked game as title and the function text as content.
        assertEquals("画质优化", startGame.binding.tvContent.text.toString())
    }

    @Test
    fun startGameRecordsTheOptimisationAndTheMinePageListsIt() {
        val main = startMain()
        val startGame = openStartGame(main, 0)
        tap(startGame.binding.startOptimize)
        assertEquals("和平精英优化完成", ShadowToast.getTextOfLatestToast())
        // Optimising shows a completion toast, finishes the activity and writes one successful
        // record.
        assertTrue(startGame.isFinishing)
        assertEquals(listOf(Triple("和平精英", "画质优化", true)), records().map { Triple(it.gameName, it.functionName, it.success) })

        // The mine page, opened afterwards, counts and lists the new record.
        tap(main.binding.navMine)
        val mine = main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        assertEquals("1 条", mine.binding.recordCount.text.toString())
        assertEquals("和平精英优化完成", mine.binding.recordList.getChildAt(0).text(R.id.record_title))
    }

    @Test
    fun usageReportsKeepTheTwentyNewestFirst() {
        (1..20).forEach { UsageReportStore.recordOptimization(app, "旧$it", "画质优化", true, "") }
        val main = startMain()
        tap(openStartGame(main, 2).binding.startOptimize)

        val names = records().map { it.gameName }
        // The new record goes first and the oldest, 旧1, drops out, leaving 20: the new one, then
        // 旧20 down to 旧2.
        assertEquals(listOf("王者荣耀") + (20 downTo 2).map { "旧$it" }, names)
        tap(main.binding.navMine)
        val mine = main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        assertEquals("20 条", mine.binding.recordCount.text.toString())
        assertEquals("王者荣耀优化完成", mine.binding.recordList.getChildAt(0).text(R.id.record_title))
    }
}
