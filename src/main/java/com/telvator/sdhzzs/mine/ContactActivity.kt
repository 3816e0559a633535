package com.telvator.sdhzzs.mine

import android.content.Context
import android.content.Intent
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineToolbarActivity
import com.telvator.sdhzzs.databinding.ActivityContactBinding

/**
 * Tells how to reach the service; the layout holds the text.
 */
class ContactActivity : EngineToolbarActivity<ActivityContactBinding>(R.layout.activity_contact) {

    override fun initView() {
    }

    override fun initData() {
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ContactActivity::class.java))
        }
    }
}
