package com.telvator.sdhzzs.mine

import android.content.Context
import android.content.Intent
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineToolbarActivity
import com.telvator.sdhzzs.databinding.ActivityAboutUsBinding
import com.telvator.sdhzzs.utils.StringUtils

/**
 * Shows the app name (from the layout) and the installed version.
 */
class AboutUsActivity : EngineToolbarActivity<ActivityAboutUsBinding>(R.layout.activity_about_us) {

    override fun initView() {
        binding.versionName.text = getString(R.string.version, StringUtils.getAppVersionName().orEmpty())
    }

    override fun initData() {
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutUsActivity::class.java))
        }
    }
}
