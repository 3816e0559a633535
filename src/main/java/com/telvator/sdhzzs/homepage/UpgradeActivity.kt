/*
 * Shows a dialog-sized screen with the new version label and scrollable release notes from
 * SerialConfig. A tap on the update button downloads the APK from SerialConfig.pathUrl and hands
 * it to the installer. initView fills the views and wires the button. upgrade runs the download in
 * a lifecycle-bound network scope, shows percentage progress on the button text, then finishes the
 * screen and starts installation.
 */
package com.telvator.sdhzzs.homepage

import android.content.Context
import android.content.Intent
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import com.drake.net.Get
import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.drake.net.utils.scopeNetLife
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineActivity
import com.telvator.sdhzzs.base.throttleClick
import com.telvator.sdhzzs.databinding.ActivityUpgradeBinding
import com.telvator.sdhzzs.splash.SerialConfig
import com.telvator.sdhzzs.utils.StringUtils
import java.io.File

class UpgradeActivity : EngineActivity<ActivityUpgradeBinding>(R.layout.activity_upgrade) {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, UpgradeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun initView() {
        setDisplay()
        binding.tvVersion.text = "v${SerialConfig.versionCode}"
        // ScrollingMovementMethod lets long release notes scroll inside the fixed-height text
        // view.
        binding.tvContent.movementMethod = ScrollingMovementMethod.getInstance()
        binding.tvContent.text = SerialConfig.versionNote
        binding.tvUpdate.throttleClick {
            upgrade()
        }
    }

    override fun initData() {
    }

    private fun upgrade() {
        // scopeNetLife ties the coroutine to this activity's lifecycle, so leaving the screen
        // cancels the download.
        scopeNetLife {
            val pathUrl = SerialConfig.pathUrl
            val appName = StringUtils.getAppName()
            val file = Get<File>(pathUrl) {
                // For versionCode 12 the file is named appName_v12.apk.
                setDownloadFileName(appName + "_v" + SerialConfig.versionCode + ".apk")
                // Fall back to internal storage when external cache is unavailable
                setDownloadDir(requireActivity().externalCacheDir ?: requireActivity().filesDir)
                addDownloadListener(object : ProgressListener() {
                    override fun onProgress(p: Progress) {
                        // Progress may arrive off the main thread, so the text update is posted to
                        // the view.
                        binding.tvUpdate.post {
                            val pv = p.progress()
                            binding.tvUpdate.text = "${getString(R.string.upgrade_downloading)}$pv%"
                        }
                    }
                })
            }.await()

            // Runs only after await has returned the downloaded file.
            finishTransition()
            // The authority must match the FileProvider declared for this package, or handing the
            // file to the installer fails.
            StringUtils.installApp(file, StringUtils.getAppPackageName() + ".fileprovider")
        }
    }

    // Size the dialog-style window to 80% of screen width and 60% of screen height
    private fun setDisplay() {
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        val attrs = window.attributes
        // For example, a 1080x2400 display gives a 864x1440 window, and reassigning attributes
        // applies the change.
        attrs.width = (dm.widthPixels * 0.80).toInt()
        attrs.height = (dm.heightPixels * 0.60).toInt()
        window.attributes = attrs
    }
}
