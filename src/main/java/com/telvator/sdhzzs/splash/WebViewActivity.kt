/*
 * Shows one URL in a WebView under a toolbar. Callers use start, which stores the URL in the
 * intent under Constants.LOAD_URL. initView reads it back, turns on JavaScript and zoom gestures,
 * and loads the page. Each title the page reports replaces the activity title.
 */
package com.telvator.sdhzzs.splash

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineToolbarActivity
import com.telvator.sdhzzs.databinding.ActivityWebviewBinding

class WebViewActivity: EngineToolbarActivity<ActivityWebviewBinding>(R.layout.activity_webview) {

    private var loadUrl = ""

    override fun initData() {

    }

    override fun initView() {
        statusBarColor(ContextCompat.getColor(this, android.R.color.transparent))
        darkMode(true)

        // A missing extra becomes an empty string, which is then passed to loadUrl.
        loadUrl = intent.getStringExtra(Constants.LOAD_URL) ?: ""

        binding.webView.webChromeClient =object : WebChromeClient() {
            override fun onReceivedTitle(
                view: WebView?,
                newTitle: String?
            ) {
                // Sets the activity title, so the toolbar follows the title of the loaded page.
                title = newTitle
            }

            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
            }
        }
        binding.webView.setBackgroundColor(Color.TRANSPARENT) // 背景设置为透明

        binding.webView.isVerticalScrollBarEnabled = false // 垂直滚动条不显示
        binding.webView.isHorizontalScrollBarEnabled = false // 水平滚动条不显示
        binding.webView.isScrollContainer = false // 不支持滚动条属性
        binding.webView.settings.javaScriptEnabled = true // 支持js交互
        binding.webView.settings.builtInZoomControls = true // 设置支持缩放
        binding.webView.settings.displayZoomControls = false // 不显示webView缩放按钮
        // Appends the marker to the WebView's default user agent, so every request from this
        // WebView carries it.
        binding.webView.settings.userAgentString = binding.webView.settings.userAgentString + "qizhiapp"
        binding.webView.loadUrl(loadUrl)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, loadUrl: String)  {
            // The extra key must match the one initView reads, or the page loads with an empty
            // URL.
            val intent = Intent(context, WebViewActivity::class.java).putExtra(Constants.LOAD_URL, loadUrl)
            context.startActivity(intent)
        }
    }
}
