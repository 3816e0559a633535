/*
 * Renders a home screen where the user picks one game from a two-column grid and runs a simulated
 * scheme application chosen from a list of ten schemes. initView restores a persisted applied
 * flag, builds both lists, then calls selectGame, which restyles every card and calls
 * renderGameOptimizationState to pick one of three texts for the optimization card from
 * schemeApplied and selectedGame. Clicking a scheme opens a non-cancelable dialog driven by a
 * CountDownTimer. When the timer finishes, the fragment records the run with UsageReportStore,
 * persists the flag and re-renders the card. onDestroyView cancels the timer and dismisses the
 * dialog, while selectedGame stays in the fragment across view recreation.
 */
package com.telvator.sdhzzs.homepage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineFragment
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.FragmentHomepageBinding
import kotlin.random.Random

class HomePageFragment : EngineFragment<FragmentHomepageBinding>(R.layout.fragment_homepage) {
    /**
     * One recommended row; iconRes is a mipmap resource id shown in the row's icon view.
     */
    data class Scheme(val name: String, val description: String, val iconRes: Int)
    /**
     * Keeps the two views that selectGame restyles for one grid card.
     */
    private data class GameViewHolder(val status: TextView, val selection: android.view.View)

    /**
     * selectedGame is an index into this list, and the grid shows two per row, so four entries
     * give two rows.
     */
    private val games = listOf("和平精英", "英雄联盟手游", "王者荣耀", "暗区突围")
    /**
     * Rebuilt by setupGameGrid for every new view; entry i belongs to games[i] because cards are
     * appended in row-major order.
     */
    private val gameViews = mutableListOf<GameViewHolder>()
    /**
     * -1 means nothing is picked; any value outside games.indices is treated as no selection when
     * rendering the card and labelling the dialog.
     */
    private var selectedGame = -1
    /**
     * Tracks at most one dialog at a time, so showSchemeOptimization can refuse to open a second
     * one while it is showing.
     */
    private var schemeOptimizationDialog: android.app.Dialog? = null
    private var schemeOptimizationTimer: CountDownTimer? = null
    /**
     * Loaded from preferences in initView and set to true only in the timer's onFinish; nothing
     * here sets it back to false.
     */
    private var schemeApplied = false

    private companion object {
        /** 首页本地状态文件名，记录方案是否已经应用。 */
        const val HOME_PREFERENCES_NAME = "home_page_state"

        /** 首页本地状态键名，用于把当前设备上的方案已应用情况持久化到本地。 */
        const val KEY_SCHEME_APPLIED = "scheme_applied"

        /** 方案应用进度条刷新间隔。 */
        const val PROGRESS_UPDATE_INTERVAL = 100L

        /** 方案应用模拟耗时下限。 */
        const val MIN_SCHEME_OPTIMIZATION_DURATION = 3000L

        /** 方案应用模拟耗时上限。 */
        const val MAX_SCHEME_OPTIMIZATION_DURATION = 5000L
    }

    /**
     * List order is display order; every scheme runs the same simulated flow and differs only in
     * its texts and icon.
     */
    private val schemes = listOf(
        Scheme("专注开黑", "检查设备并打开勿扰设置", R.mipmap.ic_moon_star),
        Scheme("省电长玩", "检查电量并打开电池设置", R.mipmap.ic_battery_charging),
        Scheme("夜间游玩", "打开显示与护眼设置", R.mipmap.ic_eye),
        Scheme("网络优先", "检查网络并打开网络设置", R.mipmap.ic_wifi_green),
        Scheme("横屏沉浸", "打开显示与全屏相关设置", R.mipmap.ic_smartphone),
        Scheme("存储整理", "检查空间并打开存储设置", R.mipmap.ic_hard_drive),
        Scheme("权限确认", "检查游戏所需的系统权限", R.mipmap.ic_shield_check),
        Scheme("性能模式", "优先释放性能并保持高帧率", R.mipmap.ic_gauge),
        Scheme("清理加速", "整理缓存并释放运行空间", R.mipmap.ic_sparkles),
        Scheme("通知管理", "减少游戏中的弹窗和打扰", R.mipmap.ic_bell_off)
    )

    override fun initData() {
    }

    override fun initView() {
        // Read before selectGame renders the card, so a flag saved in an earlier session shows on
        // the first draw; missing means false.
        schemeApplied = requireContext()
            .getSharedPreferences(HOME_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SCHEME_APPLIED, false)
        // The grid must exist before selectGame runs, or gameViews is empty and no card gets
        // highlighted.
        setupGameGrid()
        setupSchemeList()
        // Marks the game kept from an earlier view, if any, in the new grid and renders the card.
        selectGame(selectedGame)

        binding.startOptimize.throttleClick {
            // A negative index means no game is picked, so it shows a toast and does not launch.
            if (selectedGame < 0) {
                toast(R.string.select_game_first)
                return@throttleClick
            }

            // Passes the selected game's name and a fixed label; schemeApplied is not checked
            // here.
            StartGameActivity.start(requireContext(), games[selectedGame], "画质优化")
        }
    }

    private fun setupGameGrid() {
        // 每行只渲染两个格子。
        binding.gameGrid.removeAllViews()
        // Clearing the holders with the views keeps indices aligned with the new cards instead of
        // pointing at detached ones.
        gameViews.clear()

        // Example: four games chunk into rows [0,1] and [2,3]; an odd count would leave a last row
        // with one card that fills it through its weight.
        games.chunked(2).forEachIndexed { rowIndex, rowGames ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(72)
                ).apply {
                    // Only rows after the first get a top margin, so spacing appears between rows
                    // and not above the grid.
                    if (rowIndex > 0) {
                        topMargin = dp(8)
                    }
                }
            }

            rowGames.forEachIndexed { columnIndex, game ->
                val gameIndex = rowIndex * 2 + columnIndex
                // Inflated against row without attaching, so the layoutParams set next replace the
                // XML ones before addView.
                val card = layoutInflater.inflate(R.layout.item_home_game, row, false).apply {
                    // 卡片按权重等宽排列。
                    layoutParams = LinearLayout.LayoutParams(0, dp(72), 1f).apply {
                        // The left card gets an end margin and the right card a start margin,
                        // leaving an 8dp gap between them.
                        if (columnIndex == 0) marginEnd = dp(4) else marginStart = dp(4)
                    }
                }
                val nameText = card.findViewById<TextView>(R.id.game_name).apply {
                    text = game
                    // 名称超过 4 个字时缩小字号。
                    textSize = if (game.length > 4) 9f else 11f
                }
                val statusText = card.findViewById<TextView>(R.id.game_status)
                val selectionState = card.findViewById<android.view.View>(R.id.selection_state)
                // Appended in the same order as gameIndex, which selectGame relies on to match
                // holders to games.
                gameViews += GameViewHolder(statusText, selectionState)
                card.contentDescription = game
                // Each card captures its own gameIndex, so a click selects that card; clicking the
                // selected card again keeps it selected.
                card.throttleClick { selectGame(gameIndex) }
                row.addView(card)
            }

            binding.gameGrid.addView(row)
        }
    }

    /**
     * An index with no card, such as -1, leaves every card styled as unselected.
     */
    private fun selectGame(index: Int) {
        // 单选状态只维护在首页局部，不额外写入全局偏好或 ViewModel。
        selectedGame = index
        gameViews.forEachIndexed { gameIndex, gameViewHolder ->
            val selected = gameIndex == index
            gameViewHolder.status.apply {
                text = if (selected) getString(R.string.game_selected, games[gameIndex]) else "点击选择"
                setTextColor(requireContext().getColor(if (selected) R.color.home_accent else R.color.home_muted))
            }
            gameViewHolder.selection.setBackgroundResource(
                if (selected) R.drawable.bg_home_game_selected else R.drawable.bg_home_game_unselected
            )
        }
        // The optimization card depends on the selection, so it is re-rendered after every change.
        renderGameOptimizationState()
    }

    private fun renderGameOptimizationState() {
        // Uses a range check rather than a sign check, so -1 and any out-of-range value both count
        // as no game.
        val hasSelectedGame = selectedGame in games.indices
        // Branches are checked in order, so an applied scheme with a game wins; without an applied
        // scheme, the last branch is used whether or not a game is picked.
        when {
            schemeApplied && hasSelectedGame -> {
                // 游戏优化入口根据“是否完成方案应用”和“是否已经选择目标游戏”动态切换文案。
                binding.gameOptimizationCard.setBackgroundResource(R.drawable.bg_home_optimize_card_applied)
                binding.optimizationLabel.apply {
                    text = "方案已应用"
                    setTextColor(requireContext().getColor(R.color.home_accent))
                }
                binding.optimizationTitle.text = "准备优化${games[selectedGame]}"
                binding.optimizationDescription.text = "已选择${games[selectedGame]}，点击下方开始优化。"
                binding.optimizationIconContainer.setBackgroundResource(R.drawable.bg_home_boost_icon_applied)
                binding.optimizationIcon.setImageResource(R.mipmap.ic_badge_check)
                binding.startOptimizeText.text = "开始优化"
                binding.deviceStatusText.text = "待启动"
            }
            schemeApplied -> {
                // 方案已应用但尚未选择游戏，主按钮提示先选择游戏。
                binding.gameOptimizationCard.setBackgroundResource(R.drawable.bg_home_optimize_card_applied)
                binding.optimizationLabel.apply {
                    text = "方案已应用"
                    setTextColor(requireContext().getColor(R.color.home_accent))
                }
                binding.optimizationTitle.text = "选择游戏开始优化"
                binding.optimizationDescription.text = "应用成功，请选中游戏点击开始优化。"
                binding.optimizationIconContainer.setBackgroundResource(R.drawable.bg_home_boost_icon_applied)
                binding.optimizationIcon.setImageResource(R.mipmap.ic_badge_check)
                binding.startOptimizeText.text = "请选择游戏"
                binding.deviceStatusText.text = "已应用"
            }
            else -> {
                // 未应用方案前，这里承担首页“下一步行动”的主提示。
                binding.gameOptimizationCard.setBackgroundResource(R.drawable.bg_home_optimize_card)
                binding.optimizationLabel.apply {
                    text = "游戏优化"
                    setTextColor(requireContext().getColor(R.color.home_accent))
                }
                binding.optimizationTitle.text = "优化你的游戏体验"
                binding.optimizationDescription.text = "选择下方游戏后，应用画面、操控与网络推荐方案。"
                binding.optimizationIconContainer.setBackgroundResource(R.drawable.bg_home_boost_icon)
                binding.optimizationIcon.setImageResource(R.mipmap.ic_boost_zap)
                binding.startOptimizeText.text = "开始优化"
                binding.deviceStatusText.text = "待优化"
            }
        }
    }

    /**
     * Clearing first prevents duplicate rows when the view is created again.
     */
    private fun setupSchemeList() {
        // 推荐方案由首页动态渲染。
        binding.schemeList.removeAllViews()
        schemes.forEachIndexed { index, scheme ->
            val item = layoutInflater.inflate(R.layout.item_home_scheme, binding.schemeList, false).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(51)
                ).apply {
                    if (index > 0) {
                        topMargin = dp(7)
                    }
                }
            }
            item.findViewById<ImageView>(R.id.scheme_icon).setImageResource(scheme.iconRes)
            item.findViewById<TextView>(R.id.scheme_name).text = scheme.name
            item.findViewById<TextView>(R.id.scheme_description).text = scheme.description
            // Joins name and description so an accessibility service reads both for the row.
            item.contentDescription = "${scheme.name}，${scheme.description}"
            // 点击方案先由弹窗承载方案应用过程，弹窗结束后再把“方案已应用”状态写回首页和本地持久化。
            item.throttleClick { showSchemeOptimization(scheme) }
            binding.schemeList.addView(item)
        }
    }

    private fun showSchemeOptimization(scheme: Scheme) {
        // Prevents a second dialog and timer while one is still showing.
        if (schemeOptimizationDialog?.isShowing == true) return
        val dialog = android.app.Dialog(requireContext())
        val dialogView = layoutInflater.inflate(R.layout.dialog_scheme_optimization, null)
        // Example: with selectedGame at -1, the dialog and the usage record both use the fallback
        // label.
        val targetGameLabel = selectedGame.takeIf { it in games.indices }?.let { games[it] } ?: "通用游戏环境"
        // The upper bound of nextLong is exclusive, so adding one makes the duration range 3000 to
        // 5000 ms inclusive.
        val optimizationDurationMillis = Random.nextLong(
            MIN_SCHEME_OPTIMIZATION_DURATION,
            MAX_SCHEME_OPTIMIZATION_DURATION + 1
        )

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.scheme_optimization_progress)
        val percentText = dialogView.findViewById<TextView>(R.id.scheme_optimization_percent)
        val statusText = dialogView.findViewById<TextView>(R.id.scheme_optimization_status)

        // 标题说明正在应用哪个方案。
        dialogView.findViewById<TextView>(R.id.scheme_optimization_title).text = "正在应用${scheme.name}"
        dialogView.findViewById<TextView>(R.id.scheme_optimization_game).text = "$targetGameLabel · 推荐方案"
        dialogView.findViewById<TextView>(R.id.scheme_optimization_description).text = scheme.description

        dialog.setContentView(dialogView)
        // The dialog cannot be dismissed by the user, so only onFinish or onDestroyView close it.
        dialog.setCancelable(false)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.72f }
        }
        // Example: a 1080px-wide screen at density 3 gives 1080 - 120 = 960px.
        dialog.setOnShowListener {
            // 对话框宽度两侧各留出 20dp。
            dialog.window?.setLayout(
                resources.displayMetrics.widthPixels - dp(40),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.setOnDismissListener {
            // The identity check keeps a late dismiss of an old dialog from clearing the reference
            // to a newer one.
            if (schemeOptimizationDialog === dialog) {
                schemeOptimizationDialog = null
            }
        }
        schemeOptimizationDialog = dialog
        dialog.show()

        // 每 100ms 刷新一次进度。
        schemeOptimizationTimer?.cancel()
        // Cancelling any earlier timer first means only this dialog's timer updates the views.
        schemeOptimizationTimer = object : CountDownTimer(optimizationDurationMillis, PROGRESS_UPDATE_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                val elapsed = optimizationDurationMillis - millisUntilFinished
                // Example: duration 4000, 1000 ms left gives elapsed 3000 and progress 75; the cap
                // of 99 leaves 100 for onFinish to set.
                val progress = ((elapsed * 100) / optimizationDurationMillis)
                    .toInt()
                    .coerceIn(0, 99)

                progressBar.progress = progress
                percentText.text = "$progress%"
                statusText.text = resolveOptimizationStage(progress)
            }

            override fun onFinish() {
                progressBar.progress = 100
                percentText.text = "100%"
                statusText.text = "方案应用完成"
                schemeOptimizationTimer = null
                // Without an attached fragment and a live view, requireContext and binding cannot
                // be used, so the dialog only closes and no flag is saved.
                if (!isAdded || view == null) {
                    dialog.dismiss()
                    return
                }

                // 方案应用成功后需要立刻：
                // 1）把方案已应用写入本地首页状态；
                // 2）刷新首页“游戏优化”入口文案；
                // 3）给用户明确下一步是“选中游戏后开始优化”。
                UsageReportStore.recordOptimization(
                    requireContext(),
                    targetGameLabel,
                    scheme.name,
                    true,
                    "${scheme.description}，方案应用成功"
                )
                // Set before renderGameOptimizationState so that the re-render shows the applied
                // state.
                schemeApplied = true
                requireContext().getSharedPreferences(HOME_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_SCHEME_APPLIED, true)
                    .apply()
                renderGameOptimizationState()
                // Dismissing triggers the listener that clears schemeOptimizationDialog.
                dialog.dismiss()
                toast("应用成功，请选中游戏点击开始优化")
            }
        }.start()
    }

    /**
     * 将模拟优化进度映射为更容易感知的阶段文案。
     */
    private fun resolveOptimizationStage(progress: Int): String {
        // Bands: 0–24, 25–54, 55–84 and 85 upward; onTick passes at most 99, so the last band
        // covers 85–99, and 60 maps to the third stage.
        return when {
            progress < 25 -> "正在分析当前运行环境"
            progress < 55 -> "正在匹配推荐参数"
            progress < 85 -> "正在应用优化配置"
            else -> "正在完成最终检查"
        }
    }

    /**
     * Truncates toward zero; example: 72 at density 2.75 gives 198.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // 首页离开时及时停止弹窗动画，避免旧计时器在 View 销毁后继续回调。
        schemeOptimizationTimer?.cancel()
        schemeOptimizationTimer = null
        // Dismissing also fires the listener that nulls the field, and the reference is cleared
        // here as well.
        schemeOptimizationDialog?.dismiss()
        schemeOptimizationDialog = null
        super.onDestroyView()
    }
}
