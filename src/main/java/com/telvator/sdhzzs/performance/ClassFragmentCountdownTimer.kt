/*
 * Drives a match clock from a one-second CountDownTimer, converting time elapsed since start into
 * match seconds on the given ClassFragment, checking its reminders and refreshing its timer text
 * each tick. On finish it lands on the target second, moves the next primary event one interval
 * ahead, saves state and chains another countdown while the fragment still runs and is attached.
 */
package com.telvator.sdhzzs.performance

import android.os.CountDownTimer
import com.drake.tooltip.toast

/**
 * 比赛中顶部大倒计时，用真正运行的倒计时驱动比赛秒数和下一次关键事件时间。
 */
class ClassFragmentCountdownTimer(
    private val durationMillis: Long,
    private val fragment: ClassFragment,
    private val startMatchSeconds: Long,
    private val targetSeconds: Long,
    private val game: ClassFragment.GameConfig
    ) : CountDownTimer(durationMillis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates to whole seconds: with durationMillis 30000 and 27400 left,
        // elapsed is 2600 and matchSeconds becomes startMatchSeconds + 2.
        val elapsed = durationMillis - millisUntilFinished
        fragment.matchSeconds = startMatchSeconds + elapsed / 1000L
        fragment.checkReminderTriggers()
        fragment.updateTimerText()
    }

    override fun onFinish() {
        // Ticks may stop short of the last second, so the clock is set exactly to targetSeconds
        // before triggers are checked.
        fragment.matchSeconds = targetSeconds
        fragment.checkReminderTriggers()
        toast(game.primaryEventName + "时间已到")
        fragment.nextPrimarySeconds = fragment.nextPrimarySeconds + game.primaryIntervalSeconds
        fragment.updateTimerText()
        fragment.saveCurrentGameState()
        // Chaining is skipped once the timer was stopped or the fragment detached.
        if (fragment.timerRunning && fragment.isAdded) {
            fragment.startCountdown()
        }
    }
}
