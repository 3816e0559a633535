/*
 * Stand-in for the com.drake:net library, which no registry here serves (see com.drake.net.Net.kt).
 */
package com.drake.net.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drake.tooltip.toast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs block on the main thread until the owner is destroyed; a failure is shown as a toast
 * instead of crashing the app.
 */
fun LifecycleOwner.scopeNetLife(block: suspend CoroutineScope.() -> Unit): Job {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) scope.cancel()
    })
    val errorHandler = CoroutineExceptionHandler { _, throwable ->
        toast(throwable.message ?: throwable.toString())
    }
    return scope.launch(errorHandler) { block() }
}
