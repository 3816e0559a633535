package com.telvator.sdhzzs.homepage

import android.content.Context
import android.content.Intent
import com.drake.tooltip.toast
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineToolbarActivity
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.ActivityStartGameBinding

/**
 * Shows the game and function chosen on the home page; starting records the optimisation.
 */
class StartGameActivity : EngineToolbarActivity<ActivityStartGameBinding>(R.layout.activity_start_game) {

    private var gameName = ""
    private var functionName = ""

    override fun initView() {
        gameName = intent.getStringExtra(EXTRA_GAME_NAME).orEmpty()
        functionName = intent.getStringExtra(EXTRA_FUNCTION_NAME).orEmpty()
        binding.tvTitle.text = gameName
        binding.tvContent.text = functionName
        binding.startOptimize.throttleClick {
            UsageReportStore.recordOptimization(this@StartGameActivity, gameName, functionName, true, "${functionName}已完成")
            toast("${gameName}优化完成")
            finish()
        }
    }

    override fun initData() {
    }

    companion object {
        private const val EXTRA_GAME_NAME = "game_name"
        private const val EXTRA_FUNCTION_NAME = "function_name"

        @JvmStatic
        fun start(context: Context, gameName: String, functionName: String) {
            val intent = Intent(context, StartGameActivity::class.java)
                .putExtra(EXTRA_GAME_NAME, gameName)
                .putExtra(EXTRA_FUNCTION_NAME, functionName)
            context.startActivity(intent)
        }
    }
}
