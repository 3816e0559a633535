package com.telvator.sdhzzs.databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.telvator.sdhzzs.R

class FragmentClassBinding(val root: View) {
    val tabPeace: TextView = root.findViewById(R.id.tab_peace)
    val tabHonor: TextView = root.findViewById(R.id.tab_honor)
    val tabDarkZone: TextView = root.findViewById(R.id.tab_dark_zone)
    val tabLol: TextView = root.findViewById(R.id.tab_lol)
    val rankSectionTitle: TextView = root.findViewById(R.id.rank_section_title)
    val rankSectionHint: TextView = root.findViewById(R.id.rank_section_hint)
    val currentRankField: View = root.findViewById(R.id.current_rank_field)
    val currentRankText: TextView = root.findViewById(R.id.current_rank_text)
    val targetRankField: View = root.findViewById(R.id.target_rank_field)
    val targetRankText: TextView = root.findViewById(R.id.target_rank_text)
    val rankGapText: TextView = root.findViewById(R.id.rank_gap_text)
    val netGainText: TextView = root.findViewById(R.id.net_gain_text)
    val estimatedMatchesText: TextView = root.findViewById(R.id.estimated_matches_text)
    val estimatedTimeText: TextView = root.findViewById(R.id.estimated_time_text)
    val recalculate: View = root.findViewById(R.id.recalculate)
    val recalculateText: TextView = root.findViewById(R.id.recalculate_text)
    val timerSectionTitle: TextView = root.findViewById(R.id.timer_section_title)
    val timerEventName: TextView = root.findViewById(R.id.timer_event_name)
    val timerText: TextView = root.findViewById(R.id.timer_text)
    val timerStatus: TextView = root.findViewById(R.id.timer_status)
    val timerProgress: ProgressBar = root.findViewById(R.id.timer_progress)
    val timerPhaseText: TextView = root.findViewById(R.id.timer_phase_text)
    val timerTargetTime: TextView = root.findViewById(R.id.timer_target_time)
    val timerStateText: TextView = root.findViewById(R.id.timer_state_text)
    val syncTimer: View = root.findViewById(R.id.sync_timer)
    val pauseTimer: View = root.findViewById(R.id.pause_timer)
    val pauseTimerIcon: ImageView = root.findViewById(R.id.pause_timer_icon)
    val pauseTimerText: TextView = root.findViewById(R.id.pause_timer_text)
    val addTimer: View = root.findViewById(R.id.add_timer)
    val reminderOne: View = root.findViewById(R.id.reminder_one)
    val reminderOneName: TextView = root.findViewById(R.id.reminder_one_name)
    val reminderOneTime: TextView = root.findViewById(R.id.reminder_one_time)
    val reminderOneStatus: TextView = root.findViewById(R.id.reminder_one_status)
    val reminderTwo: View = root.findViewById(R.id.reminder_two)
    val reminderTwoName: TextView = root.findViewById(R.id.reminder_two_name)
    val reminderTwoTime: TextView = root.findViewById(R.id.reminder_two_time)
    val reminderTwoStatus: TextView = root.findViewById(R.id.reminder_two_status)
    val reminderThree: View = root.findViewById(R.id.reminder_three)
    val reminderThreeName: TextView = root.findViewById(R.id.reminder_three_name)
    val reminderThreeTime: TextView = root.findViewById(R.id.reminder_three_time)
    val reminderThreeStatus: TextView = root.findViewById(R.id.reminder_three_status)
}
