/*
 * Shows the app version and a list of stored optimization records, and links rows to web pages and
 * other screens. Each call to setupRecords reads the records from UsageReportStore again and
 * rebuilds the list views from scratch. It runs on first display, again in onResume, and after the
 * records are cleared. That keeps the count, empty text and clear button in step with the store.
 */
package com.telvator.sdhzzs.mine

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineFragment
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.FragmentMineBinding
import com.telvator.sdhzzs.homepage.UsageReportStore
import com.telvator.sdhzzs.splash.WebViewActivity
import com.telvator.sdhzzs.utils.StringUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MineFragment : EngineFragment<FragmentMineBinding>(R.layout.fragment_mine) {
    override fun initView() {
        // A null or blank version name falls back to "1.0.0", so the label always carries a
        // version.
        val versionName = StringUtils.getAppVersionName().orEmpty().ifBlank { "1.0.0" }
        binding.aboutDescription.text = "闪电画质助手120帧 $versionName"

        setupRecords()

        binding.rlClean.throttleClick {
            WebViewActivity.start(requireContext(), "https://app.example/user.html")
        }

        binding.rlPrivacy.throttleClick {
            WebViewActivity.start(requireContext(), "https://app.example/privacy.html")
        }

        binding.rlMessage.throttleClick {
            ContactActivity.start(requireContext())
        }

        binding.rlAbout.throttleClick {
            AboutUsActivity.start(requireContext())
        }

        binding.clearRecords.throttleClick {
            // Reads the store again here instead of trusting the disabled button, so clearing an
            // already empty store only shows a toast.
            if (UsageReportStore.readOptimizationRecords(requireContext()).isEmpty()) {
                toast("暂无可删除记录")
                return@throttleClick
            }
            UsageReportStore.clearOptimizationRecords(requireContext())
            // Rebuilding after the clear resets the count to "0 条", shows the empty text and
            // disables the button.
            setupRecords()
            toast("记录已删除")
        }
    }

    override fun initData() {}

    override fun onResume() {
        super.onResume()
        // The check keeps binding and the list container from being touched when the fragment has
        // no view; otherwise, returning to the screen picks up records saved elsewhere.
        if (view != null) {
            setupRecords()
        }
    }

    private fun setupRecords() {
        val records = UsageReportStore.readOptimizationRecords(requireContext())
            .map { report -> report.toRecord() }
        // Old rows must go first, or every refresh would append a second copy of each record.
        binding.recordList.removeAllViews()
        binding.recordCount.text = "${records.size} 条"
        binding.recordList.isVisible = records.isNotEmpty()
        binding.recordEmptyText.isVisible = records.isEmpty()
        // Dims the clear button and disables it together, so its look matches whether it responds.
        binding.clearRecords.alpha = if (records.isEmpty()) 0.55f else 1f
        binding.clearRecords.isEnabled = records.isNotEmpty()

        records.forEachIndexed { index, record ->
            val itemView = layoutInflater.inflate(
                R.layout.item_mine_record,
                binding.recordList,
                false
            )
            // Rows get a fixed 42dp height and a 6dp gap below every row except the last; with
            // three records, rows 0 and 1 get the margin.
            itemView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(42)
            ).apply {
                if (index < records.lastIndex) {
                    bottomMargin = dp(6)
                }
            }
            itemView.findViewById<TextView>(R.id.record_title).text = record.title
            itemView.findViewById<TextView>(R.id.record_description).text = record.description
            itemView.findViewById<TextView>(R.id.record_date).text = record.date
            // One colour tints both the icon and the check mark: home_accent on success,
            // home_warning otherwise.
            val color = ContextCompat.getColor(requireContext(), record.colorRes)
            itemView.findViewById<ImageView>(R.id.record_icon).apply {
                setImageResource(record.iconRes)
                setColorFilter(color)
            }
            itemView.findViewById<ImageView>(R.id.record_check).setColorFilter(color)
            binding.recordList.addView(itemView)
        }
    }

    /**
     * Blank fields get defaults: a failed record with blank gameName and detail reads "未知游戏优化未完成"
     * over "画质优化 · 优化流程未完成".
     */
    private fun UsageReportStore.OptimizationRecord.toRecord(): Record {
        val functionText = functionName.ifBlank { "画质优化" }
        val statusText = detail.ifBlank {
            if (success) "优化流程已完成" else "优化流程未完成"
        }
        val targetText = gameName.ifBlank { "未知游戏" }
        val result = if (success) {
            "${targetText}优化完成"
        } else {
            "${targetText}优化未完成"
        }
        val detailText = "$functionText · $statusText"
        // A recordedAt of zero or below counts as no date; MM/dd drops the year.
        val dateText = if (recordedAt > 0L) {
            SimpleDateFormat("MM/dd", Locale.getDefault()).format(Date(recordedAt))
        } else {
            "--/--"
        }
        return Record(
            title = result,
            description = detailText,
            date = dateText,
            iconRes = resolveRecordIcon(functionText),
            colorRes = if (success) R.color.home_accent else R.color.home_warning
        )
    }

    private fun resolveRecordIcon(functionName: String): Int {
        // Checks run in order and the first match wins, so a name containing both "网络" and "诊断"
        // gets the wifi icon.
        return when {
            functionName.contains("网络") -> R.mipmap.ic_wifi_cyan
            functionName.contains("操控") -> R.mipmap.ic_control
            functionName.contains("诊断") -> R.mipmap.ic_nav_diagnosis_console
            functionName.contains("计时") -> R.mipmap.ic_timer
            functionName.contains("段位") -> R.mipmap.ic_calculator
            else -> R.mipmap.ic_display
        }
    }

    /**
     * Truncates toward zero: at density 2.75, dp(42) gives 115.5, stored as 115 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private data class Record(
        val title: String,
        val description: String,
        val date: String,
        val iconRes: Int,
        val colorRes: Int
    )
}
