/*
 * Robolectric tests that launch the app from its launcher intent and check what follows: the
 * consent dialog, the channel config fetched from ConfigServer into SerialConfig, the move to
 * MainActivity, and the upgrade offer with its APK download. Each test starts from resetProcess
 * and a new ConfigServer, and tearDown closes that server. Work done on background threads is
 * awaited with idleUntil or awaitStarted, which run the main looper between polls. Consent has to
 * be stored before launch for a test to skip the dialog.
 */
package com.telvator.sdhzzs

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.widget.TextView
import apiexample.ConfigServer
import com.telvator.sdhzzs.TestSupport.app
import com.telvator.sdhzzs.TestSupport.awaitStarted
import com.telvator.sdhzzs.TestSupport.idleUntil
import com.telvator.sdhzzs.TestSupport.launch
import com.telvator.sdhzzs.TestSupport.start
import com.telvator.sdhzzs.TestSupport.startMain
import com.telvator.sdhzzs.TestSupport.tap
import com.telvator.sdhzzs.dial.CustomDialog
import com.telvator.sdhzzs.homepage.UpgradeActivity
import com.telvator.sdhzzs.splash.MainActivity
import com.telvator.sdhzzs.splash.MyApplication
import com.telvator.sdhzzs.splash.SerialConfig
import com.telvator.sdhzzs.splash.WebViewActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Consent on first launch, the channel config from the config server and the upgrade.
 */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Nullable because some tests close the server early and clear this field, so tearDown has
     * nothing left to close.
     */
    private var server: ConfigServer? = null

    @Before
    fun setUp() {
        // Clears MyApplication's umengInitialized flag, so umengInits counts only the SDK starts
        // made in this test.
        TestSupport.resetProcess()
        // Listens as soon as it is built, and rereads channels.json, so one test's edits to
        // channels do not reach the next test.
        server = ConfigServer()
    }

    @After
    fun tearDown() {
        server?.close()
    }

    private fun consentDialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    /**
     * The UMConfigure stub logs one line starting with "init" for each init call, so this count is
     * the number of SDK starts.
     */
    private fun umengInits() = ShadowLog.getLogsForTag("UMConfigure").count { it.msg.startsWith("init") }

    @Test
    fun agreeStoresConsentStartsAnalyticsOnceAndFillsTheChannelConfig() {
        val splash = launch().get()
        // Before the user agrees, the analytics SDK must not have started.
        assertEquals(0, umengInits())
        consentDialogView(R.id.ok).performClick()

        // The start comes only after the config fetch on another thread, so awaitStarted polls for
        // it instead of reading it once.
        assertEquals(MainActivity::class.java.name, awaitStarted(splash).component!!.className)
        idleUntil { splash.isFinishing }
        assertTrue(MyApplication.hasPrivacyConsent(app))
        assertEquals(1, umengInits())
        // takeRequest returns the first recorded request, which here is the config request
        // carrying the channel id in its query.
        assertEquals("/api/get-json-file?channel_id=sdhzzs_official", server!!.server.takeRequest().path)
        // The expected values are those of the sdhzzs_official entry in channels.json.
        assertEquals("2", SerialConfig.versionCode)
        assertEquals("1. 新增对局资源提醒\n2. 设备检查更快更准", SerialConfig.versionNote)
        assertEquals("https://api.example/download/sdhzzs_v2.apk", SerialConfig.pathUrl)
        // The installed version (1) differs from the server's, so status applies.
        assertEquals(1, SerialConfig.adFlag)
        assertEquals("sdhzzs-ad-app", SerialConfig.ADID)
        assertEquals(listOf("splash-101", "reward-102", "feed-103", "screen-104"),
            listOf(SerialConfig.SPLASH_AD, SerialConfig.REWARD_AD, SerialConfig.FEED_AD, SerialConfig.SCREEN_AD))
        assertEquals(3, SerialConfig.adNum)

        // Consent granted again (a later agreement) does not start the SDK a second time.
        MyApplication.grantPrivacyConsent(app)
        assertEquals(1, umengInits())
    }

    @Test
    fun disagreeClosesTheAppWithoutConsent() {
        val splash = launch().get()
        consentDialogView(R.id.cancel).performClick()

        // Cancel finishes the splash right away, and no request reaches the server, so nothing is
        // fetched without consent.
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(MyApplication.hasPrivacyConsent(app))
        assertEquals(0, server!!.server.requestCount)
    }

    @Test
    fun agreementAndPrivacyInTheConsentTextOpenTheirPages() {
        val splash = launch().get()
        val content = consentDialogView(R.id.tv_content)
        val text = content.text as Spanned
        // Sorted by start offset, so the spans come in the order they appear in the text.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户协议》", "《隐私政策》"), spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        // nextStartedActivity removes the intent it returns, so each span's click is matched with
        // the page that span opened.
        val urls = spans.map { span ->
            span.onClick(content)
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            intent.getStringExtra("load_url")
        }
        assertEquals(listOf("https://policy.example/user.html", "https://policy.example/privacy.html"), urls)
    }

    @Test
    fun dialogWithoutALayoutKeepsItsThemeAndTheCallersContent() {
        // Built directly with a plain TextView as content and no layout, to check that the
        // customDialog theme still applies.
        val dialog = CustomDialog(launch().get(), R.style.customDialog)
        dialog.setContentView(TextView(dialog.context))
        dialog.show()
        assertTrue(dialog.isShowing)
        val background = TypedValue().also { dialog.context.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        // A transparent window background shows that R.style.customDialog reached the dialog's
        // theme.
        assertEquals(android.R.color.transparent, background.resourceId)
    }

    @Test
    fun storedConsentSkipsTheDialogAndSameVersionTakesVersionStatus() {
        // A server version of "1" matches the installed one, so adFlag is expected to be 0 instead
        // of 1.
        server!!.channels.getAsJsonObject("sdhzzs_official").addProperty("version", "1")
        MyApplication.grantPrivacyConsent(app)
        val splash = launch().get()

        assertNull(ShadowDialog.getLatestDialog())
        // MainActivity has to be set up before it can make its upgrade check.
        val main = start(awaitStarted(splash)).get()
        assertEquals("1", SerialConfig.versionCode)
        assertEquals(0, SerialConfig.adFlag)
        // The server's version is not newer, so no upgrade is offered.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Each failure still opens MainActivity and leaves SerialConfig as it was. */
    @Test
    fun configFailuresOpenMainAndLeaveTheConfig() {
        MyApplication.grantPrivacyConsent(app)
        val answers = listOf(
            MockResponse().setResponseCode(500),
            MockResponse().setBody("<html>not json</html>")
        )
        // The failures are applied in order and never undone: an unknown channel (code 404 in the
        // JSON body), HTTP 500, a body that is not JSON, then no server at all. Closing the server
        // has to come last, because the other steps use it.
        val failures = listOf<() -> Unit>(
            { server!!.channels.remove("sdhzzs_official") },
            { server!!.server.dispatcher = fixed(answers[0]) },
            { server!!.server.dispatcher = fixed(answers[1]) },
            { server!!.close(); server = null }
        )
        for (failure in failures) {
            failure()
            val splash = launch().get()
            assertEquals(MainActivity::class.java.name, awaitStarted(splash).component!!.className)
            // The IO thread starts MainActivity first, then finishes the splash.
            idleUntil { splash.isFinishing }
            // On every failure these keep their unset values.
            assertEquals("", SerialConfig.versionCode)
            assertEquals(0, SerialConfig.adFlag)
        }
    }

    /**
     * Returns the same answer for every request, whatever its path.
     */
    private fun fixed(answer: MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer
    }

    @Test
    fun newerVersionOffersTheUpgradeWhichDownloadsAndInstalls() {
        // Uses the default channels.json, where version 2 is newer than the installed version 1.
        val main = startMain()
        val upgradeIntent = awaitStarted(main)
        assertEquals(UpgradeActivity::class.java.name, upgradeIntent.component!!.className)
        val upgrade = start(upgradeIntent).get()
        assertEquals("v2", upgrade.findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals(SerialConfig.versionNote, upgrade.findViewById<TextView>(R.id.tv_content).text.toString())

        val update = upgrade.findViewById<TextView>(R.id.tv_update)
        // tap first moves the clock 600 ms forward, so the click throttle does not drop this
        // click.
        tap(update)
        var install: Intent? = null
        // The install intent is started from the application context, so it is read from the app's
        // shadow and not from the upgrade activity's.
        idleUntil { shadowOf(app).nextStartedActivity.also { install = it } != null }

        assertEquals("下载中100%", update.text.toString())
        assertTrue(upgrade.isFinishing)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("com.telvator.sdhzzs.fileprovider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK is saved in externalCacheDir under a fixed name ending in the version, and must
        // match the file the server sent byte for byte.
        val apk = File(upgrade.externalCacheDir, "闪电画质助手120帧_v2.apk")
        assertEquals(File("stubs/server/download/sdhzzs_v2.apk").readText(), apk.readText())
    }

    @Test
    fun upgradeIsOfferedOnlyForANewerNumericVersion() {
        // With no server the config fetch fails and leaves versionCode as the test sets it: "abc"
        // is not a number and "1" is not newer.
        server!!.close()
        server = null
        for (version in listOf("abc", "1")) {
            SerialConfig.versionCode = version
            assertNull(shadowOf(startMain()).nextStartedActivity)
        }
    }

    @Test
    fun failedDownloadToastsAndKeepsTheOffer() {
        // Opens UpgradeActivity directly. missing.apk does not exist under download/, so the
        // server answers 404.
        SerialConfig.versionCode = "2"
        SerialConfig.pathUrl = "https://api.example/download/missing.apk"
        val upgrade = start(Intent(app, UpgradeActivity::class.java)).get()

        tap(upgrade.findViewById(R.id.tv_update))
        // The toast is posted to the main thread from the download's thread, so the looper is run
        // until it appears.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        // The text is the message of the IOException thrown by the download stub, which
        // scopeNetLife shows as a toast.
        assertEquals("下载失败：HTTP 404", ShadowToast.getTextOfLatestToast())
        // The activity stays open, so the user can try again.
        assertFalse(upgrade.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
