/*
 * Runs a timed, animated device check of battery, storage, memory and system version, then shows a
 * scored summary. A ViewFlipper holds three children: idle, checking and result. initView inflates
 * metric cards into each child. startDiagnosis switches to the checking child and starts a 0 to
 * 100 ValueAnimator. On each frame, the animator's listener reads each device value once progress
 * passes that check's threshold and stores it in checkResults. When the animator ends while
 * checking is still true, finishDiagnosis fills any empty slot, scores the results and switches to
 * the result child. initView must run first, because every other method uses the lateinit state
 * views it assigns.
 */
package com.telvator.sdhzzs.ratio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineFragment
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.FragmentRatioBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * The fragment is bound to fragment_ratio, whose diagnosisStates flipper must contain the idle,
 * checking and result children in that order.
 */
class RatioFragment : EngineFragment<FragmentRatioBinding>(R.layout.fragment_ratio) {

    /**
     * Content of one idle-state card; colorRes is resolved and used as a tint on the card's icon.
     */
    private data class InitialMetric(
        val name: String,
        val description: String,
        @DrawableRes val iconRes: Int,
        @ColorRes val colorRes: Int
    )

    /**
     * Starting look of one checking or result card. The icon and the status text have separate
     * colours so result cards can keep their icon tint while the status colour changes.
     */
    private data class StateMetric(
        val name: String,
        val status: String,
        @DrawableRes val iconRes: Int,
        @ColorRes val iconColorRes: Int,
        @ColorRes val statusColorRes: Int
    )

    /**
     * One reading. compactValue goes on the small card and detail on the event row. healthy picks
     * the accent or warning colour and counts toward the attention total. score is summed into the
     * final 0 to 100 mark.
     */
    private data class DeviceCheckResult(
        val compactValue: String,
        val detail: String,
        val healthy: Boolean,
        val score: Int
    )

    private companion object {
        /**
         * These are child positions inside the ViewFlipper, used both for getChildAt and for
         * displayedChild.
         */
        const val INITIAL_STATE = 0
        const val CHECKING_STATE = 1
        const val RESULT_STATE = 2
        /**
         * Bounds in milliseconds for the randomly chosen run length; both ends are reachable.
         */
        const val MIN_DIAGNOSIS_DURATION = 5_000L
        const val MAX_DIAGNOSIS_DURATION = 8_000L
        const val CHECK_COUNT = 4
        /**
         * These are slots in checkResults. They also index the card lists, so the three metric
         * lists below must keep the same battery, storage, memory, system order.
         */
        const val BATTERY_INDEX = 0
        const val STORAGE_INDEX = 1
        const val MEMORY_INDEX = 2
        const val SYSTEM_INDEX = 3
        /**
         * Progress thresholds on the animator's 0 to 100 scale. They must rise in this order
         * because updateCheckStages picks the first one not yet reached. With a 5000 ms run,
         * battery completes at about 1150 ms.
         */
        const val BATTERY_COMPLETE_PROGRESS = 23
        const val STORAGE_COMPLETE_PROGRESS = 48
        const val MEMORY_COMPLETE_PROGRESS = 73
        const val SYSTEM_COMPLETE_PROGRESS = 96
        /**
         * Binary units: MIB is 1,048,576 bytes and GIB is 1,073,741,824 bytes.
         */
        const val MIB = 1024L * 1024L
        const val GIB = 1024L * 1024L * 1024L
        val ACCENT_COLOR = Color.parseColor("#7CFF4F")
        val CYAN_COLOR = Color.parseColor("#5DC9FF")
        val MUTED_COLOR = Color.parseColor("#95A5B9")
        val WARNING_COLOR = Color.parseColor("#FF8A9A")
    }

    /**
     * The list position decides the card's place in a two-by-two grid in setupInitialMetrics.
     */
    private val initialMetrics = listOf(
        InitialMetric("电池", "电量与温度", R.mipmap.ic_battery_medium, R.color.home_accent),
        InitialMetric("存储", "可用空间", R.mipmap.ic_hard_drive, R.color.home_cyan),
        InitialMetric("内存", "当前可用内存", R.mipmap.ic_memory_stick, R.color.home_cyan),
        InitialMetric("系统", "版本与型号", R.mipmap.ic_smartphone, R.color.home_accent)
    )

    /**
     * Every checking card starts with a muted icon and a muted waiting status.
     */
    private val checkingMetrics = listOf(
        StateMetric("电池", "等待", R.mipmap.ic_battery_medium, R.color.home_muted, R.color.home_muted),
        StateMetric("存储", "等待", R.mipmap.ic_hard_drive, R.color.home_muted, R.color.home_muted),
        StateMetric("内存", "等待", R.mipmap.ic_memory_stick, R.color.home_muted, R.color.home_muted),
        StateMetric("系统", "等待", R.mipmap.ic_smartphone, R.color.home_muted, R.color.home_muted)
    )

    /**
     * Result cards start with a cyan icon. updateMetricView is called with tintIcon false for
     * them, so that icon colour stays after results arrive.
     */
    private val resultMetrics = listOf(
        StateMetric("电池", "--", R.mipmap.ic_battery_medium, R.color.home_cyan, R.color.home_muted),
        StateMetric("存储", "--", R.mipmap.ic_hard_drive, R.color.home_cyan, R.color.home_muted),
        StateMetric("内存", "--", R.mipmap.ic_memory_stick, R.color.home_cyan, R.color.home_muted),
        StateMetric("系统", "--", R.mipmap.ic_smartphone, R.color.home_cyan, R.color.home_muted)
    )

    /**
     * These are assigned in initView from the flipper children; any call made before that throws.
     */
    private lateinit var stateSwitcher: ViewFlipper
    private lateinit var initialState: View
    private lateinit var checkingState: View
    private lateinit var resultState: View

    /**
     * Blocks a second start while a run is active. It also decides whether the animator's end
     * callback runs finishDiagnosis.
     */
    private var checking = false
    /**
     * Uses the elapsed-realtime clock so the remaining-time text and the measured duration are not
     * affected by wall-clock changes.
     */
    private var startedElapsedRealtime = 0L
    private var diagnosisDuration = MIN_DIAGNOSIS_DURATION
    private var progressAnimator: ValueAnimator? = null
    private val loaderAnimators = mutableListOf<ObjectAnimator>()
    private val checkingMetricViews = mutableListOf<View>()
    private val resultMetricViews = mutableListOf<View>()
    /**
     * One slot per check. A null slot means that value has not been read yet in the current run.
     */
    private val checkResults = arrayOfNulls<DeviceCheckResult>(CHECK_COUNT)

    override fun initView() {
        stateSwitcher = binding.diagnosisStates
        initialState = stateSwitcher.getChildAt(INITIAL_STATE)
        checkingState = stateSwitcher.getChildAt(CHECKING_STATE)
        resultState = stateSwitcher.getChildAt(RESULT_STATE)

        setupInitialMetrics()
        // Cards are appended rather than assigned; onDestroyView clears these lists so a recreated
        // view does not keep the old cards.
        checkingMetricViews += setupStateMetrics(
            checkingState.findViewById(R.id.checking_metric_layer),
            checkingMetrics,
            compactResult = false
        )
        resultMetricViews += setupStateMetrics(
            resultState.findViewById(R.id.result_metric_layer),
            resultMetrics,
            compactResult = true
        )
        // The same ring view class draws the checking progress in one child and the result score
        // in the other.
        checkingState.findViewById<DiagnosisRingView>(R.id.checking_ring)
            .displayMode(DiagnosisRingView.Mode.CHECKING)
        resultState.findViewById<DiagnosisRingView>(R.id.result_ring)
            .displayMode(DiagnosisRingView.Mode.RESULT)

        initialState.findViewById<View>(R.id.start_diagnosis).throttleClick {
            startDiagnosis()
        }
        checkingState.findViewById<View>(R.id.cancel_diagnosis).throttleClick {
            cancelDiagnosis()
        }
        resultState.findViewById<View>(R.id.restart_diagnosis).throttleClick {
            startDiagnosis()
        }

        stateSwitcher.displayedChild = INITIAL_STATE
    }

    override fun initData() = Unit

    /**
     * Places cards in two columns and two rows. Even indexes go to the start edge and odd indexes
     * to the end edge; the first two sit at 12dp from the top and the rest at 152dp. For example,
     * index 3 gets top and end gravity, a 152dp top margin and a 12dp end margin.
     */
    private fun setupInitialMetrics() {
        val metricLayer = initialState.findViewById<FrameLayout>(R.id.diagnosis_map)
        val centralCore = initialState.findViewById<View>(R.id.diagnosis_core)
        initialMetrics.forEachIndexed { index, metric ->
            val view = layoutInflater.inflate(R.layout.item_diagnosis_metric, metricLayer, false)
            view.layoutParams = FrameLayout.LayoutParams(
                140.dp,
                60.dp
            ).apply {
                gravity = Gravity.TOP or if (index % 2 == 0) {
                    Gravity.START
                } else {
                    Gravity.END
                }
                topMargin = if (index < 2) 12.dp else 152.dp
                if (index % 2 == 0) {
                    marginStart = 12.dp
                } else {
                    marginEnd = 12.dp
                }
            }
            view.findViewById<TextView>(R.id.metric_name).text = metric.name
            view.findViewById<TextView>(R.id.metric_description).text = metric.description
            view.findViewById<ImageView>(R.id.metric_icon).apply {
                setImageResource(metric.iconRes)
                setColorFilter(ContextCompat.getColor(requireContext(), metric.colorRes))
            }
            metricLayer.addView(view)
        }
        // The cards are added after the core view exists, so they would draw above it; moving the
        // core to the front keeps it on top where they overlap.
        centralCore.bringToFront()
    }

    /**
     * Lays out the same two-by-two grid as the idle cards, with sizes and offsets chosen by
     * compactResult. It returns the views in metrics order so that each position lines up with its
     * checkResults slot.
     */
    private fun setupStateMetrics(
        metricLayer: FrameLayout,
        metrics: List<StateMetric>,
        compactResult: Boolean
    ): List<View> {
        val createdViews = mutableListOf<View>()
        // For example, a compact result card is 62 by 70 dp, with tops at 88 or 274 dp, and a
        // checking card is 60 by 72 dp at 95 or 290 dp.
        val width = if (compactResult) 62 else 60
        val height = if (compactResult) 70 else 72
        val firstTop = if (compactResult) 88 else 95
        val secondTop = if (compactResult) 274 else 290
        val startMargin = if (compactResult) 30 else 20
        val endMargin = if (compactResult) 14 else 16

        metrics.forEachIndexed { index, metric ->
            val view = layoutInflater.inflate(
                R.layout.item_diagnosis_state_metric,
                metricLayer,
                false
            )
            view.layoutParams = FrameLayout.LayoutParams(
                width.dp,
                height.dp
            ).apply {
                gravity = Gravity.TOP or if (index % 2 == 0) {
                    Gravity.START
                } else {
                    Gravity.END
                }
                topMargin = if (index < 2) firstTop.dp else secondTop.dp
                if (index % 2 == 0) {
                    marginStart = startMargin.dp
                } else {
                    marginEnd = endMargin.dp
                }
            }
            view.findViewById<ImageView>(R.id.state_metric_icon).apply {
                setImageResource(metric.iconRes)
                setColorFilter(ContextCompat.getColor(requireContext(), metric.iconColorRes))
            }
            view.findViewById<TextView>(R.id.state_metric_name).text = metric.name
            view.findViewById<TextView>(R.id.state_metric_status).apply {
                text = metric.status
                setTextColor(ContextCompat.getColor(requireContext(), metric.statusColorRes))
            }
            metricLayer.addView(view)
            createdViews += view
        }
        return createdViews
    }

    private fun startDiagnosis() {
        if (checking) return
        checking = true
        // The upper bound of nextLong is exclusive, so the added 1 makes 8000 ms a possible value.
        diagnosisDuration = Random.nextLong(MIN_DIAGNOSIS_DURATION, MAX_DIAGNOSIS_DURATION + 1)
        startedElapsedRealtime = SystemClock.elapsedRealtime()

        // The reset clears the previous run's results and texts before the checking child becomes
        // visible.
        resetLiveDiagnosis()
        stateSwitcher.displayedChild = CHECKING_STATE
        val currentLoader = checkingState.findViewById<View>(R.id.current_step_loader)
        // The current-step loader keeps spinning for the whole run until stopLoaderAnimations
        // cancels it.
        startLoaderAnimation(currentLoader)
        startProgressAnimation()
    }

    private fun cancelDiagnosis() {
        if (!checking) return
        // cancel() on a ValueAnimator also fires onAnimationEnd. Clearing the flag first makes
        // that callback skip finishDiagnosis, so a cancelled run never reaches the result state.
        checking = false
        progressAnimator?.cancel()
        progressAnimator = null
        stopLoaderAnimations()
        stateSwitcher.displayedChild = INITIAL_STATE
    }

    private fun resetLiveDiagnosis() {
        // Emptying the slots lets every threshold fire again on a restart.
        checkResults.fill(null)
        checkingState.findViewById<DiagnosisRingView>(R.id.checking_ring)
            .setCheckingProgress(0f)
        checkingState.findViewById<TextView>(R.id.checking_progress).text = "0%"
        checkingState.findViewById<TextView>(R.id.checking_remaining_time).text =
            "预计还需 ${secondsRemaining(diagnosisDuration)} 秒"
        checkingState.findViewById<TextView>(R.id.current_step_text).text =
            "正在读取电池电量与温度"

        checkingMetricViews.forEach { metricView ->
            updateMetricView(metricView, "等待", MUTED_COLOR)
        }
        resultMetricViews.forEach { metricView ->
            updateMetricView(metricView, "--", MUTED_COLOR, tintIcon = false)
        }

        resetEvent(R.id.event_time_battery, R.id.event_battery_text, R.id.event_battery_check, "等待读取电池状态")
        resetEvent(R.id.event_time_storage, R.id.event_storage_text, R.id.event_storage_check, "等待读取可用存储")
        resetEvent(R.id.event_time_memory, R.id.event_memory_text, R.id.event_memory_check, "等待读取可用内存")
        // The system row has a loader image instead of a check image, so it is reset separately.
        // Its image is switched back to the circle because completeCheck replaces it with the
        // check icon.
        checkingState.findViewById<TextView>(R.id.event_time_system).text = "--:--:--"
        checkingState.findViewById<TextView>(R.id.event_system_text).apply {
            text = "等待读取系统信息"
            setTextColor(ContextCompat.getColor(requireContext(), R.color.home_text))
        }
        checkingState.findViewById<ImageView>(R.id.event_system_loader).apply {
            visibility = View.INVISIBLE
            rotation = 0f
            setImageResource(R.mipmap.ic_loader_circle)
            setColorFilter(ContextCompat.getColor(requireContext(), R.color.home_cyan))
        }
    }

    /**
     * Clears one event row to its waiting text, default text colour and hidden check mark.
     */
    private fun resetEvent(timeId: Int, textId: Int, checkId: Int, message: String) {
        checkingState.findViewById<TextView>(timeId).text = "--:--:--"
        checkingState.findViewById<TextView>(textId).apply {
            text = message
            setTextColor(ContextCompat.getColor(requireContext(), R.color.home_text))
        }
        checkingState.findViewById<ImageView>(checkId).visibility = View.INVISIBLE
    }

    private fun startProgressAnimation() {
        progressAnimator?.cancel()
        val ring = checkingState.findViewById<DiagnosisRingView>(R.id.checking_ring)
        val progress = checkingState.findViewById<TextView>(R.id.checking_progress)
        val remaining = checkingState.findViewById<TextView>(R.id.checking_remaining_time)
        val animator = ValueAnimator.ofInt(0, 100).apply {
            duration = diagnosisDuration
            interpolator = LinearInterpolator()
            addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                // The remaining time comes from the real clock, not from the animated value, and
                // secondsRemaining rounds it up. For example, a 6000 ms run that has been going
                // for 4100 ms leaves 1900 ms, shown as 2 seconds.
                val elapsed = SystemClock.elapsedRealtime() - startedElapsedRealtime
                val restSeconds = secondsRemaining((diagnosisDuration - elapsed).coerceAtLeast(0L))
                ring.setCheckingProgress(value / 100f)
                progress.text = "$value%"
                remaining.text = "预计还需 $restSeconds 秒"
                updateCheckStages(value)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This fires on a natural end and also after cancel(); the flag separates the
                    // two cases.
                    if (checking) finishDiagnosis()
                }
            })
        }
        animator.start()
        progressAnimator = animator
    }

    /**
     * Frames can skip values, so each check fires on the first frame at or past its threshold. The
     * null test keeps it to one read per run. If frames lag enough, several checks can complete in
     * the same frame.
     */
    private fun updateCheckStages(progress: Int) {
        if (progress >= BATTERY_COMPLETE_PROGRESS && checkResults[BATTERY_INDEX] == null) {
            completeCheck(BATTERY_INDEX, readBatteryData())
        }
        if (progress >= STORAGE_COMPLETE_PROGRESS && checkResults[STORAGE_INDEX] == null) {
            completeCheck(STORAGE_INDEX, readStorageData())
        }
        if (progress >= MEMORY_COMPLETE_PROGRESS && checkResults[MEMORY_INDEX] == null) {
            completeCheck(MEMORY_INDEX, readMemoryData())
        }
        if (progress >= SYSTEM_COMPLETE_PROGRESS && checkResults[SYSTEM_INDEX] == null) {
            completeCheck(SYSTEM_INDEX, readSystemData())
        }

        // Picks the first stage whose threshold has not been reached; -1 means all thresholds are
        // passed. For example, progress 50 is past 23 and 48 but below 73, so memory is active.
        val active = when {
            progress < BATTERY_COMPLETE_PROGRESS -> BATTERY_INDEX
            progress < STORAGE_COMPLETE_PROGRESS -> STORAGE_INDEX
            progress < MEMORY_COMPLETE_PROGRESS -> MEMORY_INDEX
            progress < SYSTEM_COMPLETE_PROGRESS -> SYSTEM_INDEX
            else -> -1
        }
        updateCheckingMetricStates(active)
        updateCurrentStep(active)
    }

    private fun completeCheck(index: Int, result: DeviceCheckResult) {
        checkResults[index] = result
        // The timestamp is the wall-clock time at which this value was read, shown on the event
        // row.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val resultColor = if (result.healthy) ACCENT_COLOR else WARNING_COLOR
        when (index) {
            BATTERY_INDEX -> showCompletedEvent(
                R.id.event_time_battery,
                R.id.event_battery_text,
                R.id.event_battery_check,
                time,
                result.detail,
                resultColor
            )
            STORAGE_INDEX -> showCompletedEvent(
                R.id.event_time_storage,
                R.id.event_storage_text,
                R.id.event_storage_check,
                time,
                result.detail,
                resultColor
            )
            MEMORY_INDEX -> showCompletedEvent(
                R.id.event_time_memory,
                R.id.event_memory_text,
                R.id.event_memory_check,
                time,
                result.detail,
                resultColor
            )
            // The system row stops its loader's rotation and then reuses the same ImageView to
            // show the check mark in the result colour.
            SYSTEM_INDEX -> {
                val loader = checkingState.findViewById<ImageView>(R.id.event_system_loader)
                stopLoaderAnimation(loader)
                checkingState.findViewById<TextView>(R.id.event_time_system).text = time
                checkingState.findViewById<TextView>(R.id.event_system_text).apply {
                    text = result.detail
                    setTextColor(resultColor)
                }
                loader.apply {
                    visibility = View.VISIBLE
                    setImageResource(R.mipmap.ic_check)
                    setColorFilter(resultColor)
                }
            }
        }
    }

    private fun showCompletedEvent(
        timeId: Int,
        textId: Int,
        checkId: Int,
        time: String,
        detail: String,
        color: Int
    ) {
        checkingState.findViewById<TextView>(timeId).text = time
        checkingState.findViewById<TextView>(textId).apply {
            text = detail
            setTextColor(color)
        }
        checkingState.findViewById<ImageView>(checkId).apply {
            visibility = View.VISIBLE
            setColorFilter(color)
        }
    }

    /**
     * A stored result takes priority over the active marker. A card shows its value once read, the
     * checking text while its stage is active, and waiting otherwise.
     */
    private fun updateCheckingMetricStates(activeIndex: Int) {
        checkingMetricViews.forEachIndexed { index, metricView ->
            val result = checkResults[index]
            when {
                result != null -> {
                    updateMetricView(
                        metricView,
                        result.compactValue,
                        if (result.healthy) ACCENT_COLOR else WARNING_COLOR
                    )
                }
                index == activeIndex -> {
                    updateMetricView(metricView, "检查中", CYAN_COLOR)
                }
                else -> {
                    updateMetricView(metricView, "等待", MUTED_COLOR)
                }
            }
        }
    }

    private fun updateCurrentStep(activeIndex: Int) {
        val stepText = checkingState.findViewById<TextView>(R.id.current_step_text)
        val systemLoader = checkingState.findViewById<ImageView>(R.id.event_system_loader)
        stepText.text = when (activeIndex) {
            BATTERY_INDEX -> "正在读取电池电量与温度"
            STORAGE_INDEX -> "正在计算设备可用存储空间"
            MEMORY_INDEX -> "正在读取系统可用内存"
            SYSTEM_INDEX -> "正在核对 Android 系统版本与设备型号"
            else -> "正在整理本次设备检查结果"
        }
        // This runs on every frame of the system stage. startLoaderAnimation ignores views that
        // already spin, and the null test stops the loader from restarting after the system result
        // has been stored.
        if (activeIndex == SYSTEM_INDEX && checkResults[SYSTEM_INDEX] == null) {
            systemLoader.visibility = View.VISIBLE
            startLoaderAnimation(systemLoader)
        }
    }

    private fun finishDiagnosis() {
        // Any slot still empty is read now, so the result state always works with four results.
        repeat(CHECK_COUNT) { index ->
            if (checkResults[index] == null) {
                val result = when (index) {
                    BATTERY_INDEX -> readBatteryData()
                    STORAGE_INDEX -> readStorageData()
                    MEMORY_INDEX -> readMemoryData()
                    else -> readSystemData()
                }
                completeCheck(index, result)
            }
        }

        checking = false
        // The animator has already ended, so only the reference is dropped.
        progressAnimator = null
        stopLoaderAnimations()
        applyResultData()
        stateSwitcher.displayedChild = RESULT_STATE
        toast("设备检查完成")
    }

    private fun applyResultData() {
        val results = checkResults.filterNotNull()
        val attentionCount = results.count { !it.healthy }
        // Each reader scores at most 25, so four results reach at most 100, and coerceIn keeps the
        // total within 0 to 100. For example, 25 + 21 + 25 + 23 = 94, which is at least 90 and
        // gets the first status label.
        val score = results.sumOf { it.score }.coerceIn(0, 100)
        val status = when {
            score >= 90 -> "状态良好"
            score >= 75 -> "状态正常"
            else -> "建议处理"
        }

        resultMetricViews.forEachIndexed { index, metricView ->
            checkResults[index]?.let {
                updateMetricView(
                    metricView,
                    it.compactValue,
                    if (it.healthy) ACCENT_COLOR else WARNING_COLOR,
                    tintIcon = false
                )
            }
        }

        resultState.findViewById<DiagnosisRingView>(R.id.result_ring).setResultScore(score)
        resultState.findViewById<TextView>(R.id.result_score).text = score.toString()
        resultState.findViewById<TextView>(R.id.result_status).text = status
        resultState.findViewById<TextView>(R.id.result_completed_description).text =
            "4 项已完成"
        resultState.findViewById<TextView>(R.id.result_completed_count).text =
            CHECK_COUNT.toString()
        resultState.findViewById<TextView>(R.id.result_attention_count).text =
            attentionCount.toString()
        resultState.findViewById<TextView>(R.id.result_conclusion_text).text =
            if (attentionCount == 0) "设备可以正常用于游戏启动" else "$attentionCount 项状态建议处理后再启动游戏"
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        resultState.findViewById<TextView>(R.id.result_time).text =
            "今天 ${timeFormat.format(Date())}"
        // The elapsed time is floored at 1 ms before being converted to seconds. For example, 6234
        // ms becomes 6.234 and is shown as 6.2 seconds.
        val durationSeconds = (SystemClock.elapsedRealtime() - startedElapsedRealtime)
            .coerceAtLeast(1L) / 1000.0
        resultState.findViewById<TextView>(R.id.result_duration).text =
            String.format(Locale.getDefault(), "%.1f 秒", durationSeconds)
        resultState.findViewById<TextView>(R.id.result_attention_label).text = "需要处理"
    }

    /**
     * Sets a card's status text and colour. It tints the icon the same colour only when tintIcon
     * is true.
     */
    private fun updateMetricView(
        view: View,
        status: String,
        color: Int,
        tintIcon: Boolean = true
    ) {
        view.findViewById<TextView>(R.id.state_metric_status).apply {
            text = status
            setTextColor(color)
        }
        if (tintIcon) {
            view.findViewById<ImageView>(R.id.state_metric_icon).setColorFilter(color)
        }
    }

    private fun readBatteryData(): DeviceCheckResult {
        // Passing a null receiver returns the last sticky battery-changed intent without
        // registering anything. The intent may be null, in which case every extra falls back to
        // its default.
        val intent = requireContext().registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, level 45 on scale 100 gives 45. A missing level or a zero scale gives -1,
        // which means unknown.
        val percentage = if (level >= 0 && scale > 0) {
            (level * 100f / scale).toInt()
        } else {
            -1
        }
        val temperatureTenth = intent
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2. A missing extra leaves
        // the temperature null.
        val temperature = temperatureTenth.takeIf { it != Int.MIN_VALUE }?.div(10f)
        val healthy = percentage >= 15 && (temperature == null || temperature < 45f)
        // For example, 45% with a temperature of 31.2 scores 21 and counts as healthy. An unknown
        // level scores 10 and counts as unhealthy. A temperature of 45 or more subtracts 5, and
        // the total is floored at 0 below.
        val score = when {
            percentage >= 50 -> 25
            percentage >= 20 -> 21
            percentage >= 0 -> 14
            else -> 10
        }.let { rawScore ->
            if (temperature != null && temperature >= 45f) rawScore - 5 else rawScore
        }
        val detail = buildString {
            append(if (percentage >= 0) "电量 $percentage%" else "电量未知")
            temperature?.let {
                append("，温度 ")
                append(String.format(Locale.getDefault(), "%.1f℃", it))
            }
        }
        return DeviceCheckResult(
            compactValue = if (percentage >= 0) "$percentage%" else "未知",
            detail = detail,
            healthy = healthy,
            score = score.coerceAtLeast(0)
        )
    }

    private fun readStorageData(): DeviceCheckResult {
        // Measures the data partition. For example, 3 GiB free of 64 GiB gives a ratio of about
        // 0.047. That is unhealthy, because the ratio is under 0.05 even though more than 2 GiB is
        // free, and it scores 13.
        val statFs = StatFs(Environment.getDataDirectory().absolutePath)
        val available = statFs.availableBytes
        val total = statFs.totalBytes
        val ratio = if (total > 0L) available.toDouble() / total.toDouble() else 0.0
        val healthy = available >= 2L * GIB && ratio >= 0.05
        val score = when {
            ratio >= 0.25 -> 25
            ratio >= 0.10 -> 21
            else -> 13
        }
        return DeviceCheckResult(
            compactValue = formatGigabytes(available),
            detail = "可用存储 ${formatGigabytes(available)} / ${formatGigabytes(total)}",
            healthy = healthy,
            score = score
        )
    }

    private fun readMemoryData(): DeviceCheckResult {
        // For example, 1.5 GiB available of 6 GiB gives a ratio of 0.25, which scores 21. It
        // counts as healthy only when at least 512 MiB is free and the system does not report low
        // memory.
        val activityManager = requireContext().getSystemService(Context.ACTIVITY_SERVICE)
            as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val available = memoryInfo.availMem
        val total = memoryInfo.totalMem
        val ratio = if (total > 0L) available.toDouble() / total.toDouble() else 0.0
        val healthy = available >= 512L * MIB && !memoryInfo.lowMemory
        val score = when {
            ratio >= 0.30 -> 25
            ratio >= 0.15 -> 21
            else -> 13
        }
        return DeviceCheckResult(
            compactValue = formatGigabytes(available),
            detail = "可用内存 ${formatGigabytes(available)} / ${formatGigabytes(total)}",
            healthy = healthy,
            score = score
        )
    }

    private fun readSystemData(): DeviceCheckResult {
        // If the release string is blank, the numeric API level is shown instead.
        val androidVersion = Build.VERSION.RELEASE.orEmpty().ifBlank {
            Build.VERSION.SDK_INT.toString()
        }
        val model = Build.MODEL.orEmpty().ifBlank { "未知型号" }
        // Health requires API 24 or newer. The score is 25 from API 31, 23 from API 28, and 20
        // otherwise.
        val healthy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        val score = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> 25
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> 23
            else -> 20
        }
        return DeviceCheckResult(
            compactValue = "安卓$androidVersion",
            detail = "Android $androidVersion · $model",
            healthy = healthy,
            score = score
        )
    }

    /**
     * Divides by binary GiB but prints the unit as GB. For example, 3,221,225,472 bytes is printed
     * as 3.0GB.
     */
    private fun formatGigabytes(bytes: Long): String {
        return String.format(Locale.getDefault(), "%.1fGB", bytes.toDouble() / GIB.toDouble())
    }

    /**
     * Integer ceiling to whole seconds: 0 ms gives 0, 1 to 1000 ms give 1, and 1001 ms gives 2.
     */
    private fun secondsRemaining(milliseconds: Long): Long {
        return (milliseconds + 999L) / 1000L
    }

    /**
     * Only one rotation animator is kept per view, so repeated calls on the same view do nothing.
     */
    private fun startLoaderAnimation(view: View) {
        if (loaderAnimators.any { it.target == view }) return
        ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
            loaderAnimators += this
        }
    }

    /**
     * Cancels and forgets only the animators for this view, then resets its angle so the next
     * image is drawn upright.
     */
    private fun stopLoaderAnimation(view: View) {
        loaderAnimators.removeAll { animator ->
            if (animator.target == view) {
                animator.cancel()
                true
            } else {
                false
            }
        }
        view.rotation = 0f
    }

    /**
     * Cancels every loader and resets each target's rotation before emptying the list.
     */
    private fun stopLoaderAnimations() {
        loaderAnimators.forEach { animator ->
            animator.cancel()
            (animator.target as? View)?.rotation = 0f
        }
        loaderAnimators.clear()
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 140 at density 2.75 gives 385.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // The flag is cleared before cancel(), as in cancelDiagnosis, so the end callback does not
        // try to show results on a view being torn down.
        checking = false
        progressAnimator?.cancel()
        progressAnimator = null
        stopLoaderAnimations()
        // The card views belong to this view, so a recreated view builds its own four.
        checkingMetricViews.clear()
        resultMetricViews.clear()
        super.onDestroyView()
    }
}
