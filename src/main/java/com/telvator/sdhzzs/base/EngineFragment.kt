package com.telvator.sdhzzs.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Inflates layoutId, binds it to B and then runs initView() and initData() once the view exists.
 */
abstract class EngineFragment<B : Any>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    lateinit var binding: B

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = createBinding(view)
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()
}
