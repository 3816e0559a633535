package com.telvator.sdhzzs.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.ParameterizedType

/**
 * Inflates layoutId, binds it to B and then runs initView() and initData(), all inside onCreate.
 */
abstract class EngineActivity<B : Any>(@LayoutRes private val layoutId: Int) : FragmentActivity() {

    lateinit var binding: B

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(layoutId, findViewById<ViewGroup>(android.R.id.content), false)
        setContentView(root)
        binding = createBinding(root)
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()

    fun requireActivity(): FragmentActivity = this

    fun finishTransition() = ActivityCompat.finishAfterTransition(this)
}

/**
 * Builds the binding class that the subclass names as its type argument, from the layout's root.
 */
@Suppress("UNCHECKED_CAST")
internal fun <B> Any.createBinding(root: View): B {
    val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
    return type.getConstructor(View::class.java).newInstance(root) as B
}
