/*
 * Drives a per-game helper screen with two tools: a rank calculator that estimates how many
 * matches and how much time lie between a current and a target rank at a chosen net gain per
 * match, and a match timer that counts toward the next recurring event and marks up to three
 * resource reminders. Four fixed GameConfig entries supply every number. The tab row picks one,
 * and selectGame loads that game's stored state into the shared fields, repaints all views and
 * restarts the countdown if it was running. All settings and the timer position live in one
 * SharedPreferences file under keys prefixed with the game id, written by saveCurrentGameState
 * after each change and in onDestroyView. The three dialogs build option rows from one item
 * layout, track a pending index locally and copy it into the fragment fields only on confirm.
 */
package com.telvator.sdhzzs.performance

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineFragment
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.FragmentClassBinding

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Binds fragment_class. The fields below always hold the selected game's values and are swapped as
 * a whole by selectGame, so they must be saved before another game is loaded.
 */
class ClassFragment : EngineFragment<FragmentClassBinding>(R.layout.fragment_class) {
    /**
     * One choosable rank, where progress is the cumulative score for that rank in the game's unit.
     * Every config lists its options in ascending progress, and the target-rank rules rely on that
     * when they search for the first option at or above the current one.
     */
    data class RankOption(
        val label: String,
        val progress: Double
    )

    /**
     * Fixed description of one game. defaultCurrentRank, defaultTargetRank and defaultNetGain are
     * indices into rankOptions and netGainOptions, used only when nothing is stored. Timer values
     * are match seconds: the primary event first falls at firstPrimarySeconds and then repeats
     * every primaryIntervalSeconds. initialMatchSeconds is both the starting match time and the
     * recommended sync preset. resourceNodes is indexed by reminder slot, so it needs at least
     * REMINDER_COUNT entries.
     */
    data class GameConfig(
        val id: String,
        val name: String,
        val rankTitle: String,
        val rankUnit: String,
        val rankOptions: List<RankOption>,
        val defaultCurrentRank: Int,
        val defaultTargetRank: Int,
        val netGainOptions: List<Double>,
        val defaultNetGain: Int,
        val averageMatchMinutes: Int,
        val timerTitle: String,
        val primaryEventName: String,
        val firstPrimarySeconds: Long,
        val primaryIntervalSeconds: Long,
        val initialMatchSeconds: Long,
        val resourceNodes: List<ResourceNode>
    )

    /**
     * A reminder target; timeSeconds is the match time at which the reminder counts as reached.
     */
    data class ResourceNode(
        val name: String,
        val timeSeconds: Long
    )

    /**
     * Groups the four views of one reminder row so rows can be handled by index, alongside
     * reminderEnabled and reminderTriggered.
     */
    private data class ReminderView(
        val container: View,
        val name: TextView,
        val time: TextView,
        val status: TextView
    )

    /**
     * One row of the sync dialog; seconds is the match time applied on confirm.
     */
    private data class TimerPreset(
        val title: String,
        val description: String,
        val seconds: Long
    )

    /**
     * Built once per fragment instance. List order matches tabViews(), so a tab index is also a
     * game index.
     */
    private val games = createGames()
    /**
     * Reminder flags for the selected game only. loadCurrentGameState overwrites every slot on
     * each game switch, and a slot is only ever triggered while it is enabled.
     */
    private val reminderEnabled = BooleanArray(REMINDER_COUNT)
    private val reminderTriggered = BooleanArray(REMINDER_COUNT)

    /**
     * Assigned in initView; any state read or write before that fails on the uninitialized
     * property.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * -1 until the first selectGame of each view runs. currentGame() and key() fail while it is -1.
     */
    private var selectedGameIndex = -1
    /**
     * Index into the current game's rankOptions; stored values are clamped into range on load.
     */
    private var currentRankIndex = 0
    /**
     * Index into rankOptions. The rank dialog moves it up whenever it would fall below the current
     * rank's progress.
     */
    private var targetRankIndex = 0
    /**
     * Index into the current game's netGainOptions.
     */
    private var netGainIndex = 0
    /**
     * Elapsed match time in seconds; never negative after a load or a sync.
     */
    internal var matchSeconds = 0L
    /**
     * Match time in seconds of the next primary event. Loading, syncing and startCountdown move it
     * past matchSeconds.
     */
    internal var nextPrimarySeconds = 0L
    /**
     * Whether the timer counts. It is persisted, so a reopened screen resumes counting and adds
     * the time spent away.
     */
    internal var timerRunning = false
    /**
     * The active timer, or null when paused or between games. It is cancelled before every game
     * switch or restart, so no more than one counts at a time.
     */
    private var countdown: CountDownTimer? = null

    override fun initData() = Unit

    override fun initView() {
        // Preferences must be open before the migrations run, and the migrations rewrite stored
        // values before selectGame reads them.
        preferences = requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        migrateTimerDefaultToPaused()
        migrateHonorNetGainRange()
        setupInteractions()

        // Clamped, so a stored index outside the list lands on the first or last game.
        val defaultGameIndex = preferences.getInt(KEY_SELECTED_GAME, DEFAULT_GAME_INDEX)
            .coerceIn(games.indices)
        // A recreated view shows no game yet, so the kept index is dropped and selectGame fills the
        // new views. onDestroyView already saved the state, so there is nothing to save.
        selectedGameIndex = -1
        selectGame(defaultGameIndex, savePrevious = false)
    }

    /**
     * Wires the click handlers once per view. Tab i selects games[i], and reminder row i toggles
     * slot i.
     */
    private fun setupInteractions() {
        tabViews().forEachIndexed { index, tabView ->
            tabView.throttleClick { selectGame(index) }
        }

        binding.currentRankField.throttleClick { showRankDialog(isCurrent = true) }
        binding.targetRankField.throttleClick { showRankDialog(isCurrent = false) }
        binding.recalculate.throttleClick { showNetGainDialog() }
        binding.syncTimer.throttleClick { showSyncTimeDialog() }
        // One button toggles the timer. Pausing saves state; starting leaves saving to later
        // changes and to onDestroyView.
        binding.pauseTimer.throttleClick {
            if (timerRunning) {
                pauseCountdown()
            } else {
                startCountdown()
            }
        }
        // Pushes the next event 10 seconds later. A running countdown is restarted because its
        // target was fixed when it began, and the new value is then saved.
        binding.addTimer.throttleClick {
            nextPrimarySeconds += 10L
            updateTimerText()
            if (timerRunning) {
                startCountdown()
            }
            saveCurrentGameState()
        }

        reminderViews().forEachIndexed { index, reminderView ->
            reminderView.container.throttleClick { toggleReminder(index) }
        }
    }

    /**
     * Switches all shown state to games[index]. It returns at once for an out-of-range index or
     * for the game already selected, so tapping the active tab again does nothing.
     */
    private fun selectGame(index: Int, savePrevious: Boolean = true) {
        if (index !in games.indices || selectedGameIndex == index) {
            return
        }

        // Skipped at init, when no game has been loaded yet.
        if (savePrevious && selectedGameIndex >= 0) {
            saveCurrentGameState()
        }

        // The old timer was started with the previous game's target, so it must not keep writing
        // that game's times into the new game's fields.
        countdown?.cancel()
        countdown = null

        selectedGameIndex = index
        // Stored so the next initView reopens this game.
        preferences.edit().putInt(KEY_SELECTED_GAME, index).apply()

        // Loading comes first because every update call below reads the fields it fills.
        loadCurrentGameState()
        updateSelectedTab()
        updateGameContent()
        updateRankCalculation()
        updateReminderViews()
        updateTimerText()
        // Resumes a game whose stored state was running, including the time added while it was
        // away.
        if (timerRunning) {
            startCountdown()
        }
    }

    /**
     * Fills the shared fields from the current game's keys, falling back to the config defaults
     * when a key is absent. Indices are clamped, so stale stored values stay inside the option
     * lists.
     */
    private fun loadCurrentGameState() {
        val game = currentGame()

        currentRankIndex = preferences
            .getInt(key(KEY_CURRENT_RANK), game.defaultCurrentRank)
            .coerceIn(game.rankOptions.indices)

        targetRankIndex = preferences
            .getInt(key(KEY_TARGET_RANK), game.defaultTargetRank)
            .coerceIn(game.rankOptions.indices)
        netGainIndex = preferences
            .getInt(key(KEY_NET_GAIN), game.defaultNetGain)
            .coerceIn(game.netGainOptions.indices)

        matchSeconds = preferences
            .getLong(key(KEY_MATCH_SECONDS), game.initialMatchSeconds)
            .coerceAtLeast(0L)
        // Not clamped here; movePrimaryTargetAfterCurrentTime below moves it past matchSeconds.
        nextPrimarySeconds = preferences
            .getLong(key(KEY_NEXT_PRIMARY), game.firstPrimarySeconds)
        timerRunning = preferences
            .getBoolean(key(KEY_TIMER_RUNNING), false)

        // A running timer keeps counting while the screen is closed.
        if (timerRunning) {
            // A missing stamp reads as 0 and adds nothing. Example: match 200, saved 90 s ago,
            // becomes 290.
            val savedAt = preferences.getLong(key(KEY_SAVED_AT), 0L)
            if (savedAt > 0L) {
                // If the wall clock is now earlier than the stamp, the negative difference is
                // clamped to 0.
                val elapsedSeconds = ((System.currentTimeMillis() - savedAt) / 1000L)
                    .coerceAtLeast(0L)
                matchSeconds += elapsedSeconds
            }
        }

        // The added time can carry the match past the stored event target, so the target is caught
        // up before reminders are judged.
        movePrimaryTargetAfterCurrentTime(game)

        for (index in reminderEnabled.indices) {
            reminderEnabled[index] = preferences.getBoolean(
                key("$KEY_REMINDER_ENABLED$index"),
                false
            )
            // A slot counts as already triggered if its stored flag says so or its node time has
            // passed. A node passed while the screen was closed is therefore marked without a
            // toast, because checkReminderTriggers only announces untriggered slots.
            reminderTriggered[index] = reminderEnabled[index] &&
                (
                    preferences.getBoolean(key("$KEY_REMINDER_TRIGGERED$index"), false) ||
                        matchSeconds >= game.resourceNodes[index].timeSeconds
                    )
        }
    }

    /**
     * Writes every field of the current game under its prefixed keys in one batch, plus a
     * wall-clock saved-at stamp that loadCurrentGameState uses to add time spent away. apply
     * writes asynchronously. Nothing is written while no game is selected.
     */
    internal fun saveCurrentGameState() {
        if (selectedGameIndex !in games.indices) {
            return
        }

        val editor = preferences.edit()
            .putInt(key(KEY_CURRENT_RANK), currentRankIndex)
            .putInt(key(KEY_TARGET_RANK), targetRankIndex)
            .putInt(key(KEY_NET_GAIN), netGainIndex)
            .putLong(key(KEY_MATCH_SECONDS), matchSeconds)
            .putLong(key(KEY_NEXT_PRIMARY), nextPrimarySeconds)
            .putBoolean(key(KEY_TIMER_RUNNING), timerRunning)
            .putLong(key(KEY_SAVED_AT), System.currentTimeMillis())

        for (index in reminderEnabled.indices) {
            editor.putBoolean(key("$KEY_REMINDER_ENABLED$index"), reminderEnabled[index])
            editor.putBoolean(key("$KEY_REMINDER_TRIGGERED$index"), reminderTriggered[index])
        }

        editor.apply()
    }

    /**
     * Highlights the tab whose index equals selectedGameIndex and resets every other tab.
     */
    private fun updateSelectedTab() {
        val activeTextColor = ContextCompat.getColor(requireContext(), R.color.home_accent)
        val inactiveTextColor = ContextCompat.getColor(requireContext(), R.color.home_muted)

        tabViews().forEachIndexed { index, tabView ->
            val selected = index == selectedGameIndex
            tabView.setBackgroundResource(
                if (selected) R.drawable.bg_game_tool_tab_selected
                else R.drawable.bg_game_tool_tab
            )
            tabView.setTextColor(if (selected) activeTextColor else inactiveTextColor)
        }
    }

    /**
     * Replaces the game-specific titles and hints, inserting the rank unit into the hint texts.
     */
    private fun updateGameContent() {
        val game = currentGame()
        binding.rankSectionTitle.setText(game.rankTitle)
        binding.rankSectionHint.setText("按每局净增${game.rankUnit}估算")
        binding.timerSectionTitle.setText(game.timerTitle)
        binding.timerEventName.setText(game.primaryEventName)
        binding.recalculateText.setText("调整净增${game.rankUnit}并重新计算")
    }

    /**
     * Builds a fresh dialog on each open. isCurrent picks which index it edits. For the target,
     * options below the current progress are dimmed and cannot be picked. The choice lives only in
     * pendingIndex until confirm.
     */
    private fun showRankDialog(isCurrent: Boolean) {
        val game = currentGame()
        val contentView = layoutInflater.inflate(R.layout.dialog_rank_selector, null)
        val rankDialog = Dialog(requireContext())
        rankDialog.setContentView(contentView)
        configureGameDialog(rankDialog)

        val optionContainer = contentView.findViewById<LinearLayout>(R.id.rank_option_container)
        val selectedText = contentView.findViewById<TextView>(R.id.rank_dialog_selected)
        val currentProgress = game.rankOptions[currentRankIndex].progress
        // A target below the current progress is moved up to the first reachable rank.
        var pendingIndex = if (isCurrent) {
            currentRankIndex
        } else if (game.rankOptions[targetRankIndex].progress < currentProgress) {
            // With ascending options, this yields the lowest option at or above the current
            // progress. Example: honor current 23 (index 4) with a stored target of 15 (index 2)
            // preselects index 4.
            game.rankOptions.indexOfFirst { it.progress >= currentProgress }
                .takeIf { it >= 0 }
                ?: game.rankOptions.lastIndex
        } else {
            targetRankIndex
        }
        val optionViews = mutableListOf<View>()

        // Local, so it can close over pendingIndex and optionViews. It runs after each pick to
        // repaint every row and the summary line.
        fun refreshOptions() {
            optionViews.forEachIndexed { index, optionView ->
                val selected = index == pendingIndex
                val available = isCurrent || game.rankOptions[index].progress >= currentProgress
                optionView.setBackgroundResource(
                    if (selected) R.drawable.bg_game_rank_option_selected
                    else R.drawable.bg_game_rank_option
                )
                optionView.alpha = if (available) 1f else 0.4f
                optionView.findViewById<ImageView>(R.id.rank_option_check)
                    .visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }

            val option = game.rankOptions[pendingIndex]
            selectedText.setText(
                "${option.label} · 累计 ${formatNumber(option.progress)} ${game.rankUnit}"
            )
        }

        contentView.findViewById<TextView>(R.id.rank_dialog_title)
            .setText(if (isCurrent) "选择当前段位" else "选择目标段位")
        contentView.findViewById<TextView>(R.id.rank_dialog_subtitle)
            .setText(
                if (isCurrent) "选择真实段位，用于计算距离目标的实际进度"
                else "目标段位不能低于当前进度，选择后立即重新估算"
            )

        // One row per option. Availability is fixed when the dialog is built, from the current
        // rank at that moment.
        game.rankOptions.forEachIndexed { index, option ->
            val optionView = layoutInflater.inflate(
                R.layout.item_rank_option,
                optionContainer,
                false
            )
            val available = isCurrent || option.progress >= currentProgress
            optionView.findViewById<TextView>(R.id.rank_option_title).setText(option.label)
            optionView.findViewById<TextView>(R.id.rank_option_description).setText(
                if (available) "累计进度 ${formatNumber(option.progress)} ${game.rankUnit}"
                else "低于当前段位，暂不可设为目标"
            )
            // Unavailable rows are also checked inside the listener, so a click on one changes
            // nothing.
            optionView.isClickable = available
            optionView.isFocusable = available
            optionView.setOnClickListener {
                if (available) {
                    pendingIndex = index
                    refreshOptions()
                }
            }
            optionContainer.addView(
                optionView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(56)
                ).apply { bottomMargin = dp(7) }
            )
            optionViews.add(optionView)
        }

        refreshOptions()
        contentView.findViewById<TextView>(R.id.rank_dialog_cancel).setOnClickListener {
            rankDialog.dismiss()
        }
        // Confirm applies the pending choice. Raising the current rank can leave the target below
        // it, so the target moves to the lowest reachable option. Example: honor current set to 30
        // (index 6) with target 25 (index 5) moves the target to index 6, and the gap becomes 0.
        contentView.findViewById<TextView>(R.id.rank_dialog_confirm).setOnClickListener {
            if (isCurrent) {
                currentRankIndex = pendingIndex
                val updatedCurrentProgress = game.rankOptions[currentRankIndex].progress
                if (game.rankOptions[targetRankIndex].progress < updatedCurrentProgress) {
                    targetRankIndex = game.rankOptions
                        .indexOfFirst { it.progress >= updatedCurrentProgress }
                        .takeIf { it >= 0 }
                        ?: game.rankOptions.lastIndex
                }
            } else {
                targetRankIndex = pendingIndex
            }
            updateRankCalculation()
            saveCurrentGameState()
            rankDialog.dismiss()
        }
        rankDialog.show()
    }

    /**
     * Shared look for all three dialogs: a transparent window background with 0.72 dim behind. The
     * width is set once the dialog shows, to the screen width minus 36 dp; at 1080 px and density
     * 3 that is 972 px, and the height wraps the content.
     */
    private fun configureGameDialog(targetDialog: Dialog) {
        targetDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.also { params -> params.dimAmount = 0.72f }
        }
        targetDialog.setOnShowListener {
            targetDialog.window?.setLayout(
                resources.displayMetrics.widthPixels - dp(36),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Lets the user pick a per-match net gain. The gap is computed once when the dialog opens, and
     * every row shows its own estimate for that gap so choices can be compared before confirming.
     */
    private fun showNetGainDialog() {
        val game = currentGame()
        val currentOption = game.rankOptions[currentRankIndex]
        val targetOption = game.rankOptions[targetRankIndex]
        val rankGap = (targetOption.progress - currentOption.progress)
            .coerceAtLeast(0.0)
        val contentView = layoutInflater.inflate(R.layout.dialog_net_gain, null)
        val gainDialog = Dialog(requireContext())
        gainDialog.setContentView(contentView)
        configureGameDialog(gainDialog)

        contentView.findViewById<TextView>(R.id.net_gain_dialog_subtitle).setText(
            "${game.name} · 当前差距 ${formatNumber(rankGap)} ${game.rankUnit}"
        )
        val selectedText = contentView.findViewById<TextView>(R.id.net_gain_dialog_selected)
        val estimateText = contentView.findViewById<TextView>(R.id.net_gain_dialog_estimate)
        val optionContainer = contentView.findViewById<LinearLayout>(R.id.net_gain_option_container)
        // Starts on the saved choice; netGainIndex changes only on confirm.
        var pendingIndex = netGainIndex
        val optionViews = mutableListOf<View>()

        fun refreshOptions() {
            optionViews.forEachIndexed { index, optionView ->
                val selected = index == pendingIndex
                optionView.setBackgroundResource(
                    if (selected) R.drawable.bg_game_rank_option_selected
                    else R.drawable.bg_game_rank_option
                )
                optionView.findViewById<ImageView>(R.id.rank_option_check)
                    .visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }

            val netGain = game.netGainOptions[pendingIndex]
            selectedText.setText("每局净增 ${formatNumber(netGain)} ${game.rankUnit}")
            estimateText.setText(
                "${estimateDescription(game, rankGap, netGain)} · " +
                    "从 ${currentOption.label} 到 ${targetOption.label}"
            )
        }

        game.netGainOptions.forEachIndexed { index, netGain ->
            val optionView = layoutInflater.inflate(
                R.layout.item_rank_option,
                optionContainer,
                false
            )
            optionView.findViewById<TextView>(R.id.rank_option_title).setText(
                "每局净增 ${formatNumber(netGain)} ${game.rankUnit}"
            )
            optionView.findViewById<TextView>(R.id.rank_option_description).setText(
                estimateDescription(game, rankGap, netGain)
            )
            optionView.isClickable = true
            optionView.isFocusable = true
            optionView.setOnClickListener {
                pendingIndex = index
                refreshOptions()
            }
            optionContainer.addView(
                optionView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(56)
                ).apply { bottomMargin = dp(7) }
            )
            optionViews.add(optionView)
        }

        refreshOptions()
        contentView.findViewById<TextView>(R.id.net_gain_dialog_cancel).setOnClickListener {
            gainDialog.dismiss()
        }
        // Only confirm changes netGainIndex; it then recalculates, saves and reports the chosen
        // gain.
        contentView.findViewById<TextView>(R.id.net_gain_dialog_confirm).setOnClickListener {
            netGainIndex = pendingIndex
            updateRankCalculation()
            saveCurrentGameState()
            toast(
                "已按每局净增 ${formatNumber(game.netGainOptions[netGainIndex])} " +
                    "${game.rankUnit}重新计算"
            )
            gainDialog.dismiss()
        }
        gainDialog.show()
    }

    /**
     * Text for one gain choice. A match count of 0 means the target is already reached; otherwise
     * it shows the count and total time. Example: gap 17 at 0.5 per match gives 34 matches, which
     * at 20 minutes each is 680 minutes.
     */
    private fun estimateDescription(
        game: GameConfig,
        rankGap: Double,
        netGain: Double
    ): String {
        val matchCount = estimateMatches(rankGap, netGain)
        return if (matchCount == 0) {
            "当前进度已达到目标段位"
        } else {
            "预计 $matchCount 场 · ${formatDuration(matchCount * game.averageMatchMinutes)}"
        }
    }

    /**
     * Rounds up because a partial gain still needs a whole match: gap 800 at 25 gives 32, and gap
     * 810 gives 33 (32.4 rounded up). netGain must be positive, as every configured option is.
     */
    private fun estimateMatches(rankGap: Double, netGain: Double): Int {
        return if (rankGap <= 0.0) {
            0
        } else {
            ceil(rankGap / netGain).toInt()
        }
    }

    /**
     * Main-screen summary for the current selection, rounded the same way as estimateMatches.
     * Peace defaults: 2200 to 3000 at 25 per match gives gap 800, 32 matches and 800 minutes,
     * shown as 13 hours 20 minutes.
     */
    private fun updateRankCalculation() {
        val game = currentGame()
        val currentOption = game.rankOptions[currentRankIndex]
        val targetOption = game.rankOptions[targetRankIndex]
        val netGain = game.netGainOptions[netGainIndex]
        // Clamped so a target below the current rank reads as reached rather than as a negative
        // gap.
        val rankGap = (targetOption.progress - currentOption.progress).coerceAtLeast(0.0)
        val matchCount = if (rankGap <= 0.0) 0 else ceil(rankGap / netGain).toInt()
        val estimatedMinutes = matchCount * game.averageMatchMinutes

        binding.currentRankText.setText(currentOption.label)
        binding.targetRankText.setText(targetOption.label)
        binding.rankGapText.setText(
            "目标差距 ${formatNumber(rankGap)} ${game.rankUnit}"
        )
        binding.netGainText.setText(
            "每局净增 ${formatNumber(netGain)} ${game.rankUnit}（可调整）"
        )
        binding.estimatedMatchesText.setText(
            if (matchCount == 0) {
                "已达到目标段位"
            } else {
                "预计还需 $matchCount 场"
            }
        )
        binding.estimatedTimeText.setText(
            if (matchCount == 0) {
                "当前进度已满足目标"
            } else {
                "${formatDuration(estimatedMinutes)} · 未计入保护机制"
            }
        )
    }

    /**
     * Offers fixed match times to jump to: 0, the game's initialMatchSeconds, then 300, 600 and
     * 900 seconds. Confirming always leaves the timer paused.
     */
    private fun showSyncTimeDialog() {
        val game = currentGame()
        val presets = listOf(
            TimerPreset(
                title = "比赛开始 · 00:00",
                description = "从战局起点重新计算全部资源节点",
                seconds = 0L
            ),
            TimerPreset(
                title = "推荐校准 · ${formatTime(game.initialMatchSeconds)}",
                description = "使用${game.name}当前工具的推荐同步时间",
                seconds = game.initialMatchSeconds
            ),
            TimerPreset(
                title = "快速校准 · 05:00",
                description = "适合开局五分钟左右快速对齐",
                seconds = 300L
            ),
            TimerPreset(
                title = "中期校准 · 10:00",
                description = "重新判断已到达和即将到达的资源节点",
                seconds = 600L
            ),
            TimerPreset(
                title = "后期校准 · 15:00",
                description = "适合中后期重新接管战术资源计时",
                seconds = 900L
            )
        )

        val contentView = layoutInflater.inflate(R.layout.dialog_timer_sync, null)
        val timerDialog = Dialog(requireContext())
        timerDialog.setContentView(contentView)
        configureGameDialog(timerDialog)
        contentView.findViewById<TextView>(R.id.timer_sync_subtitle).setText(
            "${game.name} · ${game.primaryEventName}"
        )

        val optionContainer = contentView.findViewById<LinearLayout>(R.id.timer_sync_option_container)
        // Overwritten by the closest-preset search below.
        var pendingIndex = 0
        val optionViews = mutableListOf<View>()
        // Preselect the preset closest to the current match time.
        var closestDistance = Long.MAX_VALUE
        // Strict less-than keeps the earlier preset on ties: at 750 s, 600 and 900 are both 150
        // away and 600 wins. At 700 s on peace the distances are 700, 612, 400, 100 and 200, so
        // 600 is preselected.
        presets.forEachIndexed { index, preset ->
            val distance = abs(preset.seconds - matchSeconds)
            if (distance < closestDistance) {
                pendingIndex = index
                closestDistance = distance
            }
        }

        fun refreshOptions() {
            optionViews.forEachIndexed { index, optionView ->
                val selected = index == pendingIndex
                optionView.setBackgroundResource(
                    if (selected) R.drawable.bg_game_rank_option_selected
                    else R.drawable.bg_game_rank_option
                )
                optionView.findViewById<ImageView>(R.id.rank_option_check)
                    .visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }
        }

        presets.forEachIndexed { index, preset ->
            val optionView = layoutInflater.inflate(
                R.layout.item_rank_option,
                optionContainer,
                false
            )
            optionView.findViewById<TextView>(R.id.rank_option_title).setText(preset.title)
            optionView.findViewById<TextView>(R.id.rank_option_description).setText(preset.description)
            optionView.isClickable = true
            optionView.isFocusable = true
            optionView.setOnClickListener {
                pendingIndex = index
                refreshOptions()
            }
            optionContainer.addView(
                optionView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(56)
                ).apply { bottomMargin = dp(7) }
            )
            optionViews.add(optionView)
        }

        refreshOptions()
        contentView.findViewById<TextView>(R.id.timer_sync_cancel).setOnClickListener {
            timerDialog.dismiss()
        }
        contentView.findViewById<TextView>(R.id.timer_sync_confirm).setOnClickListener {
            // The toast reads matchSeconds after the sync, which by then equals the preset's
            // seconds.
            applySynchronizedTime(presets[pendingIndex].seconds)
            toast("已同步至 ${formatTime(matchSeconds)}，计时器保持暂停")
            timerDialog.dismiss()
        }
        timerDialog.show()
    }

    /**
     * Resets the timer to a given match time. The event target restarts from the first event and
     * advances in whole intervals; peace synced to 600 gives 120 + 3 × 180 = 660. Reminder flags
     * are rebuilt only from the enabled slots and node times, so syncing to an earlier time
     * re-arms enabled reminders that had already fired.
     */
    private fun applySynchronizedTime(seconds: Long) {
        val game = currentGame()
        countdown?.cancel()
        countdown = null
        timerRunning = false
        matchSeconds = seconds.coerceAtLeast(0L)
        nextPrimarySeconds = game.firstPrimarySeconds
        movePrimaryTargetAfterCurrentTime(game)

        for (index in reminderEnabled.indices) {
            reminderTriggered[index] = reminderEnabled[index] &&
                matchSeconds >= game.resourceNodes[index].timeSeconds
        }

        updateReminderViews()
        updateTimerText()
        saveCurrentGameState()
    }

    /**
     * Restarts counting from matchSeconds toward nextPrimarySeconds. Any previous timer is
     * cancelled first, so calling this again, as addTimer does, replaces the timer rather than
     * adding one. It does not save; timerRunning reaches preferences at the next
     * saveCurrentGameState.
     */
    internal fun startCountdown() {
        countdown?.cancel()
        val game = currentGame()
        // Guarantees next > match, so durationMillis below is positive. Peace at 88 s with next
        // 120 gives 32000 ms.
        movePrimaryTargetAfterCurrentTime(game)
        timerRunning = true
        updateTimerText()

        // Both values are copied before the timer is built and fix this run's duration.
        val currentSeconds = matchSeconds
        val targetSeconds = nextPrimarySeconds
        countdown = ClassFragmentCountdownTimer(
            durationMillis = (targetSeconds - currentSeconds) * 1000L,
            fragment = this,
            startMatchSeconds = currentSeconds,
            targetSeconds = targetSeconds,
            game = game
        ).start()
    }

    /**
     * Stops counting at the last matchSeconds and saves, so the paused position survives a
     * restart.
     */
    private fun pauseCountdown() {
        countdown?.cancel()
        countdown = null
        timerRunning = false
        updateTimerText()
        saveCurrentGameState()
    }

    /**
     * Repaints the timer card from matchSeconds and nextPrimarySeconds. Returns early while no
     * game is selected.
     */
    internal fun updateTimerText() {
        if (selectedGameIndex !in games.indices) {
            return
        }

        val game = currentGame()
        val primaryRemainingSeconds = (nextPrimarySeconds - matchSeconds)
            .coerceAtLeast(0L)
        val currentIntervalStart = (nextPrimarySeconds - game.primaryIntervalSeconds)
            .coerceAtLeast(0L)
        // Before the first event the progress counts from the match start.
        val previousPrimarySeconds = if (nextPrimarySeconds > game.firstPrimarySeconds) {
            currentIntervalStart
        } else {
            0L
        }
        // Progress is the share of the current interval already elapsed, truncated by integer
        // division. The floor of 1 keeps the division away from zero. Peace with next 120 and
        // match 88: next is not past firstPrimarySeconds, so the interval runs from 0, giving 88 ×
        // 100 / 120 = 73%. With next 300 and match 200 the interval is 120..300, giving 80 × 100 /
        // 180 = 44%.
        val primaryIntervalSeconds = (nextPrimarySeconds - previousPrimarySeconds)
            .coerceAtLeast(1L)
        // Clamped into the interval so the percentage stays within 0..100, for example when
        // addTimer has moved the next event so that its interval starts after matchSeconds.
        val primaryElapsedSeconds = (matchSeconds - previousPrimarySeconds)
            .coerceIn(0L, primaryIntervalSeconds)
        val primaryProgress = (
            primaryElapsedSeconds * 100L / primaryIntervalSeconds
            ).toInt()

        val heroAccentColor = ContextCompat.getColor(requireContext(), R.color.home_accent)
        val heroSystemColor = ContextCompat.getColor(requireContext(), R.color.home_cyan)

        binding.timerText.setText(formatTime(primaryRemainingSeconds))
        binding.timerStatus.setText("对局 ${formatTime(matchSeconds)}")
        binding.timerProgress.progress = primaryProgress
        binding.timerPhaseText.setText("当前节点进度 $primaryProgress%")
        binding.timerTargetTime.setText("目标 ${formatTime(nextPrimarySeconds)}")
        binding.timerStateText.setText(if (timerRunning) "计时中" else "暂停中")
        binding.timerStateText.setTextColor(
            if (timerRunning) heroAccentColor else heroSystemColor
        )
        // 开始 appears only while paused at exactly the game's initialMatchSeconds. Any other paused
        // time, including 0 after a sync, shows 继续.
        binding.pauseTimerText.setText(
            if (timerRunning) {
                "暂停"
            } else if (matchSeconds == game.initialMatchSeconds) {
                "开始"
            } else {
                "继续"
            }
        )
        binding.pauseTimerIcon.setImageResource(
            if (timerRunning) R.mipmap.ic_pause else R.mipmap.ic_play_dark
        )
    }

    /**
     * A reminder whose node has already passed cannot be switched on. An enabled one can always be
     * switched off, which also clears its triggered flag.
     */
    private fun toggleReminder(index: Int) {
        val game = currentGame()
        val node = game.resourceNodes[index]
        if (matchSeconds >= node.timeSeconds && !reminderEnabled[index]) {
            toast("${node.name}节点时间已过")
            return
        }

        reminderEnabled[index] = !reminderEnabled[index]
        if (!reminderEnabled[index]) {
            reminderTriggered[index] = false
        }
        updateReminderViews()
        saveCurrentGameState()
        val message = if (reminderEnabled[index]) {
            "已设置${node.name}提醒"
        } else {
            "已取消${node.name}提醒"
        }
        toast(message)
    }

    /**
     * Marks and announces each enabled slot whose node time has been reached. The triggered flag
     * limits this to one toast per slot. The row views are refreshed on every call.
     */
    internal fun checkReminderTriggers() {
        val game = currentGame()
        for (index in reminderEnabled.indices) {
            if (
                reminderEnabled[index] &&
                !reminderTriggered[index] &&
                matchSeconds >= game.resourceNodes[index].timeSeconds
            ) {
                reminderTriggered[index] = true
                toast("${game.resourceNodes[index].name}时间已到")
            }
        }
        updateReminderViews()
    }

    /**
     * Status priority is triggered, then enabled, then off. A row is dimmed to 0.62 when its node
     * has passed and it is not enabled, the same case toggleReminder refuses.
     */
    private fun updateReminderViews() {
        val activeTextColor = ContextCompat.getColor(requireContext(), R.color.home_accent)
        val systemTextColor = ContextCompat.getColor(requireContext(), R.color.home_cyan)
        val mutedTextColor = ContextCompat.getColor(requireContext(), R.color.home_muted)
        val game = currentGame()

        reminderViews().forEachIndexed { index, view ->
            val node = game.resourceNodes[index]
            view.name.setText(node.name)
            view.time.setText(formatTime(node.timeSeconds))
            view.status.setText(
                when {
                    reminderTriggered[index] -> "已提醒"
                    reminderEnabled[index] -> "已设置"
                    else -> "设置提醒"
                }
            )
            view.status.setTextColor(
                when {
                    reminderTriggered[index] -> mutedTextColor
                    reminderEnabled[index] -> activeTextColor
                    else -> systemTextColor
                }
            )
            view.container.alpha = if (matchSeconds >= node.timeSeconds && !reminderEnabled[index]) {
                0.62f
            } else {
                1f
            }
        }
    }

    /**
     * Order must match createGames (peace, honor, dark_zone, lol), because tab index i selects
     * games[i].
     */
    private fun tabViews(): List<TextView> {
        return listOf(
            binding.tabPeace,
            binding.tabHonor,
            binding.tabDarkZone,
            binding.tabLol
        )
    }

    /**
     * Three rows, one per reminder slot. The count must equal REMINDER_COUNT, because the flag
     * arrays and resourceNodes are indexed by row position.
     */
    private fun reminderViews(): List<ReminderView> {
        return listOf(
            ReminderView(
                binding.reminderOne,
                binding.reminderOneName,
                binding.reminderOneTime,
                binding.reminderOneStatus
            ),
            ReminderView(
                binding.reminderTwo,
                binding.reminderTwoName,
                binding.reminderTwoTime,
                binding.reminderTwoStatus
            ),
            ReminderView(
                binding.reminderThree,
                binding.reminderThreeName,
                binding.reminderThreeTime,
                binding.reminderThreeStatus
            )
        )
    }

    private fun currentGame(): GameConfig {
        return games[selectedGameIndex]
    }

    // Moves the next event past the current match time in whole intervals.
    private fun movePrimaryTargetAfterCurrentTime(game: GameConfig) {
        if (nextPrimarySeconds > matchSeconds) {
            return
        }

        // Example: match 500, next 120, interval 180 gives 380 / 180 = 2, plus 1 makes 3
        // intervals, so next becomes 660. Equal times still move forward one interval, so the
        // result is always strictly later than matchSeconds.
        val skippedIntervalCount = (
            (matchSeconds - nextPrimarySeconds) /
                game.primaryIntervalSeconds
            ) + 1L
        nextPrimarySeconds += skippedIntervalCount * game.primaryIntervalSeconds
    }

    /**
     * Per-game key, for example honor_net_gain. It needs a selected game.
     */
    private fun key(name: String): String = "${currentGame().id}_$name"

    /**
     * Whole values print without decimals (20.0 gives 20); any other value gets one decimal (2.5
     * stays 2.5), using the default locale's decimal mark.
     */
    private fun formatNumber(value: Double): String {
        return if (value % 1.0 == 0.0) {
            "${value.toInt()}"
        } else {
            String.format(Locale.getDefault(), "%.1f", value)
        }
    }

    /**
     * Splits minutes into hours and minutes: 800 gives 13 hours 20 minutes, 60 gives 1 hour and 45
     * gives 45 minutes. Callers show other text when the match count is 0, so 0 minutes is not
     * displayed.
     */
    private fun formatDuration(totalMinutes: Int): String {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours > 0 && minutes > 0 -> "约 $hours 小时 $minutes 分"
            hours > 0 -> "约 $hours 小时"
            else -> "约 $minutes 分钟"
        }
    }

    /**
     * Minutes are not carried into hours: 1200 gives 20:00 and 3725 gives 62:05.
     */
    private fun formatTime(totalSeconds: Long): String {
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }

    /**
     * Truncates the result: 7 dp at density 2.75 is 19.25, which returns 19.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    // One-time reset so every game's timer starts paused.
    private fun migrateTimerDefaultToPaused() {
        if (preferences.getBoolean(KEY_TIMER_DEFAULT_PAUSED_MIGRATED, false)) {
            return
        }

        // Writes a false running flag under every game's prefixed key, and sets the global done
        // flag in the same batch so the reset never repeats.
        val editor = preferences.edit()
        games.forEach { game ->
            editor.putBoolean("${game.id}_$KEY_TIMER_RUNNING", false)
        }
        editor.putBoolean(KEY_TIMER_DEFAULT_PAUSED_MIGRATED, true).apply()
    }

    // One-time reset of the stored net gain choice for the honor game.
    private fun migrateHonorNetGainRange() {
        if (preferences.getBoolean(KEY_HONOR_NET_GAIN_RANGE_MIGRATED, false)) {
            return
        }

        // Sets honor's stored gain to index 0, which is 0.5 per match in its config. The
        // hard-coded prefix matches what key() builds for the game whose id is honor.
        preferences.edit()
            .putInt("honor_$KEY_NET_GAIN", 0)
            .putBoolean(KEY_HONOR_NET_GAIN_RANGE_MIGRATED, true)
            .apply()
    }

    /**
     * Static data for the four tabs. Every rankOptions list ascends in progress, every default
     * index is within its list, and every game has exactly three resource nodes, matching
     * REMINDER_COUNT.
     */
    private fun createGames(): List<GameConfig> {
        return listOf(
            GameConfig(
                id = "peace",
                name = "和平精英",
                rankTitle = "竞技段位计算",
                rankUnit = "分",
                rankOptions = listOf(
                    RankOption("黄金 V · 1800 分", 1800.0),
                    RankOption("铂金 V · 2200 分", 2200.0),
                    RankOption("星钻 V · 2600 分", 2600.0),
                    RankOption("皇冠 V · 3000 分", 3000.0),
                    RankOption("超级王牌 · 3400 分", 3400.0)
                ),
                defaultCurrentRank = 1,
                defaultTargetRank = 3,
                netGainOptions = listOf(15.0, 20.0, 25.0, 30.0),
                defaultNetGain = 2,
                averageMatchMinutes = 25,
                timerTitle = "战术资源计时",
                primaryEventName = "下一阶段信号区",
                firstPrimarySeconds = 120L,
                primaryIntervalSeconds = 180L,
                initialMatchSeconds = 88L,
                resourceNodes = listOf(
                    ResourceNode("首轮信号", 120L),
                    ResourceNode("空投阶段", 480L),
                    ResourceNode("决赛阶段", 1200L)
                )
            ),
            GameConfig(
                id = "honor",
                name = "王者荣耀",
                rankTitle = "王者段位计算",
                rankUnit = "星",
                rankOptions = listOf(
                    RankOption("永恒钻石 I · 0 星", 0.0),
                    RankOption("至尊星耀 V · 0 星", 5.0),
                    RankOption("至尊星耀 IV · 0 星", 10.0),
                    RankOption("至尊星耀 III · 0 星", 15.0),
                    RankOption("至尊星耀 II · 3 星", 23.0),
                    RankOption("至尊星耀 I · 0 星", 25.0),
                    RankOption("最强王者 · 0 星", 30.0),
                    RankOption("最强王者 · 10 星", 40.0)
                ),
                defaultCurrentRank = 4,
                defaultTargetRank = 7,
                netGainOptions = listOf(0.5, 1.0, 1.5, 2.0, 2.5, 3.0),
                defaultNetGain = 0,
                averageMatchMinutes = 20,
                timerTitle = "峡谷资源计时",
                primaryEventName = "暴君 / 主宰首次刷新",
                firstPrimarySeconds = 120L,
                primaryIntervalSeconds = 240L,
                initialMatchSeconds = 88L,
                resourceNodes = listOf(
                    ResourceNode("暗影暴君", 600L),
                    ResourceNode("暗影主宰", 600L),
                    ResourceNode("风暴龙王", 1200L)
                )
            ),
            GameConfig(
                id = "dark_zone",
                name = "暗区突围",
                rankTitle = "赛季段位计算",
                rankUnit = "分",
                rankOptions = listOf(
                    RankOption("新锐 III · 0 分", 0.0),
                    RankOption("尖兵 III · 500 分", 500.0),
                    RankOption("精英 III · 1000 分", 1000.0),
                    RankOption("专家 III · 1500 分", 1500.0),
                    RankOption("大师 · 2000 分", 2000.0)
                ),
                defaultCurrentRank = 1,
                defaultTargetRank = 3,
                netGainOptions = listOf(20.0, 30.0, 40.0, 50.0),
                defaultNetGain = 2,
                averageMatchMinutes = 25,
                timerTitle = "战局节点计时",
                primaryEventName = "下一撤离节点",
                firstPrimarySeconds = 600L,
                primaryIntervalSeconds = 300L,
                initialMatchSeconds = 568L,
                resourceNodes = listOf(
                    ResourceNode("封锁补给", 600L),
                    ResourceNode("撤离开放", 900L),
                    ResourceNode("最终撤离", 1500L)
                )
            ),
            GameConfig(
                id = "lol",
                name = "英雄联盟",
                rankTitle = "排位进度计算",
                rankUnit = "胜点",
                rankOptions = listOf(
                    RankOption("铂金 IV · 0 胜点", 0.0),
                    RankOption("翡翠 IV · 0 胜点", 400.0),
                    RankOption("钻石 IV · 0 胜点", 800.0),
                    RankOption("大师 · 0 胜点", 1200.0),
                    RankOption("宗师 · 400 胜点", 1600.0)
                ),
                defaultCurrentRank = 1,
                defaultTargetRank = 3,
                netGainOptions = listOf(12.0, 15.0, 18.0, 20.0, 25.0),
                defaultNetGain = 2,
                averageMatchMinutes = 22,
                timerTitle = "峡谷资源计时",
                primaryEventName = "小龙 / 先锋首次刷新",
                firstPrimarySeconds = 300L,
                primaryIntervalSeconds = 300L,
                initialMatchSeconds = 268L,
                resourceNodes = listOf(
                    ResourceNode("元素小龙", 300L),
                    ResourceNode("峡谷先锋", 480L),
                    ResourceNode("远古巨龙", 1200L)
                )
            )
        )
    }

    override fun onDestroyView() {
        // Saves before cancelling, so the stored state still says running and carries the saved-at
        // stamp; the next loadCurrentGameState then adds the time spent away. Cancelling stops
        // further timer callbacks once the view is gone.
        saveCurrentGameState()
        countdown?.cancel()
        countdown = null
        super.onDestroyView()
    }

    private class MatchCountdown(
        millisInFuture: Long,
        private val owner: ClassFragment,
        private val startSeconds: Long,
        private val targetSeconds: Long,
        private val game: GameConfig
    ) : CountDownTimer(millisInFuture, 1_000L) {
        override fun onTick(millisUntilFinished: Long) {
            val remainingSeconds = ((millisUntilFinished + 999L) / 1000L)
                .coerceAtLeast(0L)
            owner.matchSeconds = targetSeconds - remainingSeconds
            owner.checkReminderTriggers()
            owner.updateTimerText()
        }

        override fun onFinish() {
            owner.matchSeconds = targetSeconds
            owner.nextPrimarySeconds = targetSeconds + game.primaryIntervalSeconds
            owner.checkReminderTriggers()
            owner.updateTimerText()
            owner.startCountdown()
        }
    }

    /**
     * KEY_SELECTED_GAME and the two migration flags are stored without a prefix; every other key
     * goes through key() and gets the game id prefix. Reminder keys also get the slot index
     * appended, for example peace_reminder_enabled_0. DEFAULT_GAME_INDEX 1 is the honor entry.
     */
    private companion object {
        const val PREFERENCES_NAME = "game_tool_data"
        const val DEFAULT_GAME_INDEX = 1
        const val REMINDER_COUNT = 3
        const val KEY_SELECTED_GAME = "selected_game"
        const val KEY_CURRENT_RANK = "current_rank"
        const val KEY_TARGET_RANK = "target_rank"
        const val KEY_NET_GAIN = "net_gain"
        const val KEY_MATCH_SECONDS = "match_seconds"
        const val KEY_NEXT_PRIMARY = "next_primary"
        const val KEY_TIMER_RUNNING = "timer_running"
        const val KEY_TIMER_DEFAULT_PAUSED_MIGRATED = "timer_default_paused_migrated"
        const val KEY_HONOR_NET_GAIN_RANGE_MIGRATED = "honor_net_gain_range_migrated"
        const val KEY_SAVED_AT = "saved_at"
        const val KEY_REMINDER_ENABLED = "reminder_enabled_"
        const val KEY_REMINDER_TRIGGERED = "reminder_triggered_"
    }
}
