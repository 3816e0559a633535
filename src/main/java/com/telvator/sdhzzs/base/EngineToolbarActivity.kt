package com.telvator.sdhzzs.base

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.telvator.sdhzzs.R

/**
 * An EngineActivity under a title bar: its back control finishes the activity and its title
 * follows the activity title.
 */
abstract class EngineToolbarActivity<B : Any>(@LayoutRes layoutId: Int) : EngineActivity<B>(layoutId) {

    override fun setContentView(view: View) {
        super.setContentView(R.layout.activity_engine_toolbar)
        findViewById<ViewGroup>(R.id.fl_content).addView(view)
        findViewById<View>(R.id.actionLeft).throttleClick { finish() }
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        findViewById<TextView>(R.id.actionTitle)?.text = title
    }
}
