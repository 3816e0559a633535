package com.telvator.sdhzzs

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.telvator.sdhzzs.TestSupport.advance
import com.telvator.sdhzzs.TestSupport.app
import com.telvator.sdhzzs.TestSupport.awaitStarted
import com.telvator.sdhzzs.TestSupport.launch
import com.telvator.sdhzzs.TestSupport.start
import com.telvator.sdhzzs.TestSupport.startMain
import com.telvator.sdhzzs.TestSupport.tap
import com.telvator.sdhzzs.databinding.FragmentClassBinding
import com.telvator.sdhzzs.performance.ClassFragment
import com.telvator.sdhzzs.splash.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The game tools page (second bottom-bar page). */
@RunWith(RobolectricTestRunner::class)
class GameToolsTest {
    private val prefs get() = app.getSharedPreferences("game_tool_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestSupport.resetProcess()

    private fun tools(main: FragmentActivity): FragmentClassBinding {
        tap(main.findViewById(R.id.nav_game))
        return main.supportFragmentManager.fragments.filterIsInstance<ClassFragment>().single().binding
    }

    private fun FragmentClassBinding.ranks() = listOf(currentRankText, targetRankText, rankGapText,
        estimatedMatchesText, estimatedTimeText).map { it.s }

    private fun FragmentClassBinding.timer() = listOf(timerText, timerStatus, timerTargetTime,
        timerStateText, pauseTimerText).map { it.s }

    private val TextView.s get() = text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun shown(text: String) = ShadowToast.showedToast(text)

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).s

    private fun options(containerId: Int): List<View> =
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(containerId).let { c -> (0 until c.childCount).map(c::getChildAt) }

    private fun View.line(id: Int) = findViewById<TextView>(id).s

    private fun checked(containerId: Int) =
        options(containerId).indexOfFirst { it.findViewById<View>(R.id.rank_option_check).visibility == View.VISIBLE }

    private fun confirm(id: Int) = tap(ShadowDialog.getLatestDialog().findViewById(id))

    @Test
    fun eachGameKeepsItsOwnStateAndTheLastTabSurvivesRecreation() {
        MyApplication.grantPrivacyConsent(app)
        val controller = start(awaitStarted(launch().get()))
        var b = tools(controller.get() as FragmentActivity)
        val accent = ContextCompat.getColor(app, R.color.home_accent)
        val tabs = { listOf(b.tabPeace, b.tabHonor, b.tabDarkZone, b.tabLol).map { it.currentTextColor == accent } }
        assertEquals(listOf(false, true, false, false), tabs())
        assertEquals("王者段位计算", b.rankSectionTitle.s)

        tap(b.tabPeace)
        assertEquals(listOf(true, false, false, false), tabs())
        assertEquals("竞技段位计算", b.rankSectionTitle.s)
        tap(b.addTimer)
        assertEquals("目标 02:10", b.timerTargetTime.s)
        tap(b.tabHonor)
        assertEquals("目标 02:00", b.timerTargetTime.s)
        assertEquals("至尊星耀 II · 3 星", b.currentRankText.s)
        tap(b.tabPeace)
        assertEquals("目标 02:10", b.timerTargetTime.s)
        tap(b.pauseTimer)
        advance(5_000)

        // The destroyed view stores the running timer; MainActivity answers recreation by starting afresh.
        controller.recreate()
        assertEquals(93L, prefs.getLong("peace_match_seconds", 0))
        assertTrue(prefs.getBoolean("peace_timer_running", false))
        val restarted = start(shadowOf(controller.get()).nextStartedActivity).get() as FragmentActivity
        b = tools(restarted)
        assertEquals(listOf(true, false, false, false), tabs())
        assertEquals("竞技段位计算", b.rankSectionTitle.s)
        assertEquals(listOf("目标 02:10", "计时中"), listOf(b.timerTargetTime, b.timerStateText).map { it.s })

        // A view rebuilt in place (detach, then attach) shows the kept game, and its timer runs on.
        val fm = restarted.supportFragmentManager
        val page = fm.fragments.filterIsInstance<ClassFragment>().single()
        fm.beginTransaction().detach(page).commitNow()
        fm.beginTransaction().attach(page).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        b = page.binding
        assertEquals(listOf(true, false, false, false), tabs())
        assertEquals("竞技段位计算", b.rankSectionTitle.s)
        val saved = prefs.getLong("peace_match_seconds", 0)
        advance(2_000)
        assertEquals(listOf("对局 %02d:%02d".format((saved + 2) / 60, (saved + 2) % 60), "计时中"),
            listOf(b.timerStatus, b.timerStateText).map { it.s })
    }

    @Test
    fun storedStateIsMigratedOnceAndClampedOnLoad() {
        prefs.edit().putInt("selected_game", 7).putInt("honor_net_gain", 3)
            .putBoolean("peace_timer_running", true).putLong("peace_match_seconds", 500)
            .putLong("peace_next_primary", 120).putInt("peace_current_rank", 99).commit()
        var b = tools(startMain())
        assertEquals("排位进度计算", b.rankSectionTitle.s)
        tap(b.tabHonor)
        assertEquals("每局净增 0.5 星（可调整）", b.netGainText.s)
        tap(b.tabPeace)
        // Worked number: next 120 at match 500 moves to 660. A current rank above the target gives gap 0.
        assertEquals(listOf("02:40", "对局 08:20", "目标 11:00", "暂停中", "继续"), b.timer())
        assertEquals(listOf("超级王牌 · 3400 分", "皇冠 V · 3000 分", "目标差距 0 分", "已达到目标段位",
            "当前进度已满足目标"), b.ranks())

        // A second start must not migrate again; peace was never saved, so no time is added.
        prefs.edit().putInt("honor_net_gain", 3).putBoolean("peace_timer_running", true).commit()
        b = tools(startMain())
        assertEquals(listOf("02:40", "对局 08:20", "目标 11:00", "计时中", "暂停"), b.timer())
        tap(b.tabHonor)
        assertEquals("每局净增 2 星（可调整）", b.netGainText.s)
    }

    @Test
    fun rankDialogsRecalculateDimUnreachableTargetsAndPullTheTargetUp() {
        val b = tools(startMain())
        tap(b.tabPeace)
        assertEquals(listOf("铂金 V · 2200 分", "皇冠 V · 3000 分", "目标差距 800 分", "预计还需 32 场",
            "约 13 小时 20 分 · 未计入保护机制"), b.ranks())

        tap(b.targetRankField)
        var items = options(R.id.rank_option_container)
        assertEquals(listOf("黄金 V · 1800 分", "铂金 V · 2200 分", "星钻 V · 2600 分", "皇冠 V · 3000 分",
            "超级王牌 · 3400 分"), items.map { it.line(R.id.rank_option_title) })
        assertEquals(listOf(0.4f, 1f, 1f, 1f, 1f), items.map { it.alpha })
        assertEquals("低于当前段位，暂不可设为目标", items[0].line(R.id.rank_option_description))
        tap(items[0])
        assertEquals("皇冠 V · 3000 分 · 累计 3000 分", dialogText(R.id.rank_dialog_selected))
        tap(items[2])
        assertEquals("星钻 V · 2600 分 · 累计 2600 分", dialogText(R.id.rank_dialog_selected))
        confirm(R.id.rank_dialog_confirm)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("铂金 V · 2200 分", "星钻 V · 2600 分", "目标差距 400 分", "预计还需 16 场",
            "约 6 小时 40 分 · 未计入保护机制"), b.ranks())

        tap(b.currentRankField)
        items = options(R.id.rank_option_container)
        assertTrue(items.all { it.alpha == 1f })
        tap(items[3])
        confirm(R.id.rank_dialog_confirm)
        assertEquals(listOf("皇冠 V · 3000 分", "皇冠 V · 3000 分", "目标差距 0 分", "已达到目标段位",
            "当前进度已满足目标"), b.ranks())
        assertEquals(3, prefs.getInt("peace_current_rank", -1))
        assertEquals(3, prefs.getInt("peace_target_rank", -1))

        tap(b.recalculate)
        assertTrue(options(R.id.net_gain_option_container)
            .all { it.line(R.id.rank_option_description) == "当前进度已达到目标段位" })
    }

    @Test
    fun netGainDialogListsEstimatesRoundedUpAndRecalculates() {
        val b = tools(startMain())
        assertEquals("每局净增 0.5 星（可调整）", b.netGainText.s)
        assertEquals(listOf("预计还需 34 场", "约 11 小时 20 分 · 未计入保护机制"), b.ranks().takeLast(2))

        tap(b.recalculate)
        assertEquals("王者荣耀 · 当前差距 17 星", dialogText(R.id.net_gain_dialog_subtitle))
        val items = options(R.id.net_gain_option_container)
        assertEquals(listOf("每局净增 0.5 星: 预计 34 场 · 约 11 小时 20 分", "每局净增 1 星: 预计 17 场 · 约 5 小时 40 分",
            "每局净增 1.5 星: 预计 12 场 · 约 4 小时", "每局净增 2 星: 预计 9 场 · 约 3 小时",
            "每局净增 2.5 星: 预计 7 场 · 约 2 小时 20 分", "每局净增 3 星: 预计 6 场 · 约 2 小时"),
            items.map { it.line(R.id.rank_option_title) + ": " + it.line(R.id.rank_option_description) })
        assertEquals(0, checked(R.id.net_gain_option_container))
        tap(items[2])
        assertEquals("预计 12 场 · 约 4 小时 · 从 至尊星耀 II · 3 星 到 最强王者 · 10 星",
            dialogText(R.id.net_gain_dialog_estimate))
        confirm(R.id.net_gain_dialog_confirm)
        assertEquals("已按每局净增 1.5 星重新计算", toast())
        assertEquals("每局净增 1.5 星（可调整）", b.netGainText.s)
        assertEquals(listOf("预计还需 12 场", "约 4 小时 · 未计入保护机制"), b.ranks().takeLast(2))
        assertEquals(2, prefs.getInt("honor_net_gain", -1))

        // A 2-star gap at 1.5 rounds up to 2 matches, shown in minutes only.
        tap(b.targetRankField)
        tap(options(R.id.rank_option_container)[5])
        confirm(R.id.rank_dialog_confirm)
        assertEquals(listOf("预计还需 2 场", "约 40 分钟 · 未计入保护机制"), b.ranks().takeLast(2))
    }

    @Test
    fun matchTimerCountsPausesShiftsAndChainsEvents() {
        val b = tools(startMain())
        tap(b.tabPeace)
        assertEquals(listOf("00:32", "对局 01:28", "目标 02:00", "暂停中", "开始"), b.timer())
        assertEquals("当前节点进度 73%", b.timerPhaseText.s)

        tap(b.pauseTimer)
        advance(10_000)
        assertEquals(listOf("00:22", "对局 01:38", "目标 02:00", "计时中", "暂停"), b.timer())
        // +10 s while running restarts the countdown toward 130, so nothing fires at 120.
        tap(b.addTimer)
        assertEquals(listOf("00:32", "对局 01:38", "目标 02:10", "计时中", "暂停"), b.timer())
        advance(23_000)
        assertEquals("对局 02:01", b.timerStatus.s)
        assertFalse(shown("下一阶段信号区时间已到"))
        advance(9_000)
        assertEquals("下一阶段信号区时间已到", toast())
        assertEquals(130L, prefs.getLong("peace_match_seconds", 0))
        assertEquals(310L, prefs.getLong("peace_next_primary", 0))
        advance(5_000)
        assertEquals(listOf("02:55", "对局 02:15", "目标 05:10", "计时中", "暂停"), b.timer())

        tap(b.pauseTimer)
        advance(10_000)
        assertEquals(listOf("02:55", "对局 02:15", "目标 05:10", "暂停中", "继续"), b.timer())
        tap(b.pauseTimer)
        advance(1_000)
        assertEquals("对局 02:16", b.timerStatus.s)
    }

    @Test
    fun runningTimerKeepsCountingWhileAwayButNeverRewinds() {
        val b = tools(startMain())
        tap(b.tabPeace)
        tap(b.pauseTimer)
        advance(10_000)
        tap(b.tabHonor)
        assertEquals(98L, prefs.getLong("peace_match_seconds", 0))
        assertTrue(prefs.getBoolean("peace_timer_running", false))
        advance(40_000)
        assertEquals(listOf("00:32", "对局 01:28", "目标 02:00", "暂停中", "开始"), b.timer())
        assertFalse(shown("下一阶段信号区时间已到"))

        // 60 s pass while away: 98 + 60 = 158, and the passed target 120 moves on to 300.
        prefs.edit().putLong("peace_saved_at", System.currentTimeMillis() - 60_500).commit()
        tap(b.tabPeace)
        assertEquals(listOf("02:22", "对局 02:38", "目标 05:00", "计时中", "暂停"), b.timer())

        tap(b.tabHonor)
        prefs.edit().putLong("peace_saved_at", System.currentTimeMillis() + 3_600_000).commit()
        tap(b.tabPeace)
        assertEquals("对局 02:38", b.timerStatus.s)
    }

    @Test
    fun syncPreselectsTheClosestPresetPausesAndRearmsLaterReminders() {
        val b = tools(startMain())
        tap(b.tabPeace)
        tap(b.reminderTwo)
        tap(b.pauseTimer)
        advance(2_000)

        tap(b.syncTimer)
        assertEquals("和平精英 · 下一阶段信号区", dialogText(R.id.timer_sync_subtitle))
        assertEquals(1, checked(R.id.timer_sync_option_container))
        tap(options(R.id.timer_sync_option_container)[3])
        confirm(R.id.timer_sync_confirm)
        assertEquals("已同步至 10:00，计时器保持暂停", toast())
        assertEquals(listOf("01:00", "对局 10:00", "目标 11:00", "暂停中", "继续"), b.timer())
        // The enabled 08:00 reminder now lies in the past: marked as fired, without a toast.
        assertEquals("已提醒", b.reminderTwoStatus.s)
        assertFalse(shown("空投阶段时间已到"))
        advance(5_000)
        assertEquals("对局 10:00", b.timerStatus.s)

        tap(b.syncTimer)
        assertEquals(3, checked(R.id.timer_sync_option_container))
        tap(options(R.id.timer_sync_option_container)[2])
        confirm(R.id.timer_sync_confirm)
        assertEquals("已同步至 05:00，计时器保持暂停", toast())
        assertEquals("目标 08:00", b.timerTargetTime.s)
        assertEquals("已设置", b.reminderTwoStatus.s)
        tap(b.pauseTimer)
        advance(180_000)
        assertTrue(shown("空投阶段时间已到"))
    }

    @Test
    fun remindersToggleRefusePassedNodesAndFireOnce() {
        val b = tools(startMain())
        tap(b.tabPeace)
        val names = { listOf(b.reminderOneName, b.reminderTwoName, b.reminderThreeName).map { it.s } }
        assertEquals(listOf("首轮信号", "空投阶段", "决赛阶段"), names())
        assertEquals("设置提醒", b.reminderOneStatus.s)

        tap(b.reminderOne)
        assertEquals("已设置首轮信号提醒", toast())
        assertEquals("已设置", b.reminderOneStatus.s)
        assertTrue(prefs.getBoolean("peace_reminder_enabled_0", false))
        tap(b.pauseTimer)
        advance(32_000)
        assertTrue(shown("首轮信号时间已到"))
        assertEquals("已提醒", b.reminderOneStatus.s)
        ShadowToast.reset()
        advance(5_000)
        assertFalse(shown("首轮信号时间已到"))

        tap(b.reminderOne)
        assertEquals("已取消首轮信号提醒", toast())
        assertEquals("设置提醒", b.reminderOneStatus.s)
        assertEquals(0.62f, b.reminderOne.alpha)
        tap(b.reminderOne)
        assertEquals("首轮信号节点时间已过", toast())
        assertEquals("设置提醒", b.reminderOneStatus.s)

        // A node between two events (lol 08:00) fires on a tick.
        tap(b.tabLol)
        assertEquals(listOf("元素小龙", "峡谷先锋", "远古巨龙"), names())
        assertEquals("设置提醒", b.reminderOneStatus.s)
        tap(b.reminderTwo)
        assertEquals("已设置峡谷先锋提醒", toast())
        tap(b.pauseTimer)
        advance(211_000)
        assertFalse(shown("峡谷先锋时间已到"))
        advance(1_000)
        assertEquals("峡谷先锋时间已到", toast())
        assertEquals("已提醒", b.reminderTwoStatus.s)
    }
}
