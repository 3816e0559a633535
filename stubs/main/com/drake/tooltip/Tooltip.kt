/*
 * Stand-in for the com.drake:tooltip library, which no registry here serves: toasts shown with
 * android.widget.Toast through the factory that ToastConfig was given.
 */
package com.drake.tooltip

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.drake.tooltip.interfaces.ToastGravityFactory

object ToastConfig {
    internal lateinit var application: Application
    internal lateinit var factory: ToastGravityFactory

    fun initialize(application: Application, factory: ToastGravityFactory) {
        this.application = application
        this.factory = factory
    }
}

/** Shows msg from any thread; the toast itself is always made on the main thread. */
fun toast(msg: CharSequence?) {
    if (msg.isNullOrEmpty()) return
    if (Looper.myLooper() != Looper.getMainLooper()) {
        Handler(Looper.getMainLooper()).post { toast(msg) }
        return
    }
    ToastConfig.factory.create(ToastConfig.application, msg).show()
}

fun toast(@StringRes id: Int) = toast(ToastConfig.application.getString(id))
