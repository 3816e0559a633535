package com.telvator.sdhzzs

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvator.sdhzzs.TestSupport.advance
import com.telvator.sdhzzs.TestSupport.app
import com.telvator.sdhzzs.TestSupport.tap
import com.telvator.sdhzzs.ratio.RatioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnosis page: device check run, cancel, result and restart. */
@RunWith(RobolectricTestRunner::class)
class DiagnosisTest {
    private lateinit var page: RatioFragment
    private val root get() = page.requireView()
    private val fresh = listOf("检查中", "等待", "等待", "等待")
    private val empty = List(4) { "--" }

    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun number(id: Int) = Regex("[0-9.,]+").find(text(id))!!.value.replace(',', '.').toDouble()
    private fun shown() = page.binding.diagnosisStates.displayedChild
    private fun clock() = "今天 " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    private fun click(id: Int) = tap(root.findViewById(id))
    /** Moves the clock on in 16 ms frames; each advance() lets one paused-Choreographer frame run. */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { advance(16) }

    /** Status texts of the four cards (battery, storage, memory, system) in a metric layer. */
    private fun cards(layer: Int) = root.findViewById<ViewGroup>(layer).let { l ->
        (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(R.id.state_metric_status)?.text?.toString() }
    }

    /** The arc the ring view draws. */
    private fun arc(id: Int) = Canvas().also { root.findViewById<View>(id).draw(it) }.let { shadowOf(it).getDrawnArc(0) }

    /** What the four reads see: battery level of scale 50 and tenths of ℃ (null: absent), GiB free/total, memory. */
    private fun device(level: Int?, temp: Int?, free: Int, disk: Int, memMiB: Long, ramGiB: Long, low: Boolean = false) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            level?.let { putExtra(BatteryManager.EXTRA_LEVEL, it).putExtra(BatteryManager.EXTRA_SCALE, 50) }
            temp?.let { putExtra(BatteryManager.EXTRA_TEMPERATURE, it) }
        })
        val gib = (1 shl 30) / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(Environment.getDataDirectory(), disk * gib, free * gib, free * gib)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            availMem = memMiB shl 20; totalMem = ramGiB shl 30; lowMemory = low
        })
    }

    private fun assertResult(cards: List<String>, score: String, status: String, attention: Int) {
        assertEquals(2, shown())
        assertEquals(cards, cards(R.id.result_metric_layer))
        assertEquals(listOf(score, status, "4", "$attention"), listOf(R.id.result_score, R.id.result_status, R.id.result_completed_count, R.id.result_attention_count).map(::text))
        assertEquals(if (attention == 0) "设备可以正常用于游戏启动" else "$attention 项状态建议处理后再启动游戏", text(R.id.result_conclusion_text))
    }

    @Before
    fun setUp() {
        TestSupport.resetProcess()
        val main = TestSupport.startMain()
        tap(main.findViewById(R.id.nav_diagnosis))
        page = main.supportFragmentManager.fragments[2] as RatioFragment
        // Unpaused, a frame runs at once and moves the clock, so one idle() would run a whole check.
        ShadowChoreographer.setPaused(true)
        device(45, 372, 10, 128, 3072, 8)
        ShadowBuild.setVersionRelease("15")
        ShadowBuild.setModel("Pixel 9")
    }

    @Test
    fun checkRunsFromStartToScoredResult() {
        val toasts = ShadowToast.shownToastCount()
        click(R.id.start_diagnosis)
        assertEquals(1, shown())
        assertEquals("0%", text(R.id.checking_progress))
        assertEquals(fresh, cards(R.id.checking_metric_layer))
        val total = number(R.id.checking_remaining_time)
        assertTrue(total in 5.0..8.0)

        frames(2000) // 24-40 % whatever the duration: battery read, storage under way
        val percent = number(R.id.checking_progress)
        assertTrue(percent in 23.0..47.0)
        assertTrue(number(R.id.checking_remaining_time) in total - 2..total - 1)
        assertEquals(listOf("90%", "检查中", "等待", "等待"), cards(R.id.checking_metric_layer))
        assertEquals("电量 90%，温度 37.2℃", text(R.id.event_battery_text))
        assertTrue(text(R.id.event_time_battery).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.event_battery_check).visibility)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.event_storage_check).visibility)
        assertEquals("正在计算设备可用存储空间", text(R.id.current_step_text))
        val density = app.resources.displayMetrics.density
        arc(R.id.checking_ring).run {
            assertEquals(percent * 3.6, sweepAngle.toDouble(), 0.01)
            assertEquals(154 * density, oval.width(), 0.01f)
        }

        val before = clock()
        frames(6500)
        // 25 (90 %) + 13 (10 of 128 GiB, still healthy) + 25 (3 of 8 GiB) + 25 (API 35)
        assertResult(listOf("90%", "10.0GB", "3.0GB", "安卓15"), "88", "状态正常", 0)
        assertEquals("设备检查完成", ShadowToast.getTextOfLatestToast())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(listOf("可用存储 10.0GB / 128.0GB", "可用内存 3.0GB / 8.0GB", "Android 15 · Pixel 9"),
            listOf(R.id.event_storage_text, R.id.event_memory_text, R.id.event_system_text).map(::text))
        assertTrue(text(R.id.result_time) in setOf(before, clock()))
        assertTrue(number(R.id.result_duration) in total - 1..total + 0.15)
        arc(R.id.result_ring).run {
            assertEquals(88 * 3.6, sweepAngle.toDouble(), 0.01)
            assertEquals(170 * density, oval.width(), 0.01f)
        }
    }

    @Test
    fun cancelMidRunBuildsNoResultAndStartRunsAgain() {
        val toasts = ShadowToast.shownToastCount()
        click(R.id.start_diagnosis)
        frames(2000)
        click(R.id.cancel_diagnosis)
        assertEquals(0, shown())
        frames(9000)
        assertEquals(0, shown())
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(empty, cards(R.id.result_metric_layer))
        assertEquals("", text(R.id.result_score))

        click(R.id.start_diagnosis)
        assertEquals(1, shown())
        assertEquals("0%", text(R.id.checking_progress))
        assertEquals(fresh, cards(R.id.checking_metric_layer))
        assertEquals("等待读取电池状态", text(R.id.event_battery_text))
    }

    @Test
    fun restartClearsOldResultsAndRereadsTheDevice() {
        click(R.id.start_diagnosis)
        frames(8500)
        device(null, null, 10, 128, 3072, 8) // the battery now reports no level
        click(R.id.restart_diagnosis)
        assertEquals(1, shown())
        assertEquals("0%", text(R.id.checking_progress))
        assertEquals(fresh, cards(R.id.checking_metric_layer))
        assertEquals(empty, cards(R.id.result_metric_layer))
        assertEquals("等待读取电池状态", text(R.id.event_battery_text))

        frames(8500)
        // unknown level: 10 and unhealthy, 10 + 13 + 25 + 25 = 73
        assertResult(listOf("未知", "10.0GB", "3.0GB", "安卓15"), "73", "建议处理", 1)
        assertEquals("电量未知", text(R.id.event_battery_text))
    }

    @Test
    fun aRebuiltViewRunsTheCheckOnItsOwnCards() {
        val fm = page.parentFragmentManager
        fm.beginTransaction().detach(page).commitNow()
        fm.beginTransaction().attach(page).commitNow()
        click(R.id.start_diagnosis)
        frames(8500)
        assertResult(listOf("90%", "10.0GB", "3.0GB", "安卓15"), "88", "状态正常", 0)
    }

    @Test
    fun scoreAndHealthRulesAtTheirLimits() {
        // 45.0 ℃ is hot (-5, unhealthy); 1 of 4 GiB is 25 % but under 2 GiB; 3 of 20 GiB memory is 15 %
        device(45, 450, 1, 4, 3072, 20)
        ShadowBuild.setVersionRelease("")
        ShadowBuild.setModel("")
        click(R.id.start_diagnosis)
        frames(8500)
        assertResult(listOf("90%", "1.0GB", "3.0GB", "安卓35"), "91", "状态良好", 2) // 20 + 25 + 21 + 25
        assertEquals("电量 90%，温度 45.0℃", text(R.id.event_battery_text))
        assertEquals("Android 35 · 未知型号", text(R.id.event_system_text))

        // 14 % battery; 3 of 64 GiB is under 5 %; memory flagged low
        device(7, null, 3, 64, 4096, 8, low = true)
        click(R.id.restart_diagnosis)
        frames(8500)
        assertResult(listOf("14%", "3.0GB", "4.0GB", "安卓35"), "77", "状态正常", 3) // 14 + 13 + 25 + 25
    }
}
