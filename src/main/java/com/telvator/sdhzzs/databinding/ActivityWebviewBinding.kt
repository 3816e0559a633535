package com.telvator.sdhzzs.databinding

import android.view.View
import android.webkit.WebView
import com.telvator.sdhzzs.R

class ActivityWebviewBinding(val root: View) {
    val webView: WebView = root.findViewById(R.id.webView)
}
