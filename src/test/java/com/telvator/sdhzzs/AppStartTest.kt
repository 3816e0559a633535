package com.telvator.sdhzzs

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import apiexample.ConfigServer
import com.telvator.sdhzzs.TestSupport.awaitStarted
import com.telvator.sdhzzs.TestSupport.launch
import com.telvator.sdhzzs.TestSupport.start
import com.telvator.sdhzzs.splash.MainActivity
import com.telvator.sdhzzs.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start (the README's start command): the launcher activity asks for consent and, once
 * agreed, opens the main screen with its four pages while the config server stand-in serves.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var server: ConfigServer

    @Before
    fun setUp() {
        TestSupport.resetProcess()
        server = ConfigServer()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun launcherAsksForConsentThenOpensTheMainScreen() {
        val splash = launch().get()
        assertTrue(splash is SplashActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        dialog.findViewById<TextView>(R.id.ok).performClick()
        val main = start(awaitStarted(splash)).get() as FragmentActivity

        assertTrue(main is MainActivity)
        assertEquals(4, main.supportFragmentManager.fragments.size)
        assertTrue(main.supportFragmentManager.fragments.all { it.view != null })
    }
}
