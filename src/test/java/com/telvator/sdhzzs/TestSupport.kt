package com.telvator.sdhzzs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.blankj.utilcode.util.Utils
import com.telvator.sdhzzs.splash.MainActivity
import com.telvator.sdhzzs.splash.MyApplication
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The app as a fresh process sees it, started the way the launcher starts it.
 */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Process-wide state that a real process would start without. */
    fun resetProcess() {
        Utils.init(app)
        MyApplication::class.java.getDeclaredField("umengInitialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts the activity that the manifest's launcher intent names. */
    fun launch(): ActivityController<out Activity> = start(launcherIntent())

    fun start(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the main looper until condition holds, letting background threads work meanwhile. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
            Thread.sleep(20)
        }
    }

    /** The next activity that activity started, waiting for it to be started. */
    fun awaitStarted(activity: Activity): Intent {
        var intent: Intent? = null
        idleUntil { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** Moves the main clock on, running what falls due. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A launch with consent already stored, which lands in MainActivity. */
    fun startMain(): MainActivity {
        MyApplication.grantPrivacyConsent(app)
        val splash = launch().get()
        return start(awaitStarted(splash)).get() as MainActivity
    }

    /** Taps view as a user does: clicks closer together than the throttle are dropped. */
    fun tap(view: View) {
        advance(600)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
