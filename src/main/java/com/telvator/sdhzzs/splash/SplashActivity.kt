/*
 * Shows a splash screen that blocks startup until privacy consent is given, then fetches remote
 * configuration and opens MainActivity. initData picks the path: if MyApplication reports earlier
 * consent, getInfo runs at once; otherwise showPop shows a consent dialog whose agree button
 * records consent and then calls getInfo, and whose disagree button finishes the activity. getInfo
 * makes a blocking HTTP request on the IO dispatcher and copies the parsed fields into the shared
 * SerialConfig object. On every path through its try/catch it then starts MainActivity and
 * finishes. setClickableText turns the two bracketed agreement titles in the dialog text into
 * links that open WebViewActivity.
 */
package com.telvator.sdhzzs.splash

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.drake.net.reflect.TypeToken
import com.drake.statusbar.immersive
import com.telvator.sdhzzs.R
import com.telvator.sdhzzs.base.EngineActivity
import com.telvator.sdhzzs.databinding.ActivitySplashBinding
import com.telvator.sdhzzs.dial.CustomDialog
import com.telvator.sdhzzs.homepage.bean.UpgradeBean
import com.telvator.sdhzzs.utils.ApiResponse
import com.telvator.sdhzzs.utils.ChannelManager
import com.telvator.sdhzzs.utils.StringUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SplashActivity : EngineActivity<ActivitySplashBinding>(R.layout.activity_splash) {

    /**
     * The dialog is skipped whenever MyApplication.hasPrivacyConsent already returns true, so only
     * a first or declined launch sees it.
     */
    override fun initData() {
        // 检查是否已同意隐私政策
        if (MyApplication.hasPrivacyConsent(this)) {
            getInfo()
        } else {
            showPop()
        }
    }

    override fun initView() {
        immersive(darkMode = false)
    }

    private fun showPop() {
        val dialog = CustomDialog(this,R.style.customDialog, R.layout.medium_pop_with_title)

        // Together these block the back key and outside taps, so the dialog can only be closed
        // through its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        val cancel = dialog.findViewById<TextView>(R.id.cancel)
        val ok = dialog.findViewById<TextView>(R.id.ok)
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        val title = dialog.findViewById<TextView>(R.id.tv_title)
        title.setText(R.string.privacy_consent_title)
        ok.setText(R.string.privacy_consent_agree)
        cancel.setText(R.string.privacy_consent_disagree)

        // Consent is recorded before getInfo runs, so a later launch takes the direct branch in
        // initData.
        ok.setOnClickListener {
            dialog.dismiss()
            // 记录用户同意隐私政策
            MyApplication.grantPrivacyConsent(this)
            Log.i("sp_ad", "channel_id: " + ChannelManager.getChannelId(this))
            Log.i("sp_ad", "channel_name: " + ChannelManager.getChannelNameId(this))
            getInfo()
        }

        // Nothing is recorded here, so the consent check in initData still fails on the next
        // launch.
        cancel.setOnClickListener {
            dialog.dismiss()
            // 用户拒绝隐私政策，退出应用
            finish()
        }
        
        // 设置可点击的协议文字
        val privacyText = getString(R.string.privacy_consent_content)
        val spannableString = SpannableStringBuilder(privacyText)
        // 设置"用户协议"可点击
        setClickableText(spannableString,"《用户协议》") {
            WebViewActivity.start(this, "https://policy.example/user.html")
        }

        // 设置"隐私政策"可点击
        setClickableText(spannableString,"《隐私政策》") {
            WebViewActivity.start(this, "https://policy.example/privacy.html")
        }
        
        content.apply {
            // 设置点击后的高亮背景色
            highlightColor = Color.TRANSPARENT
            isVerticalScrollBarEnabled = true
            // LinkMovementMethod is what delivers taps to the ClickableSpan objects; without it
            // the links are drawn but never fire.
            movementMethod = LinkMovementMethod.getInstance()
            setText(spannableString)
        }
    }
    
    /**
     * 设置可点击的文本
     * @param spannableString 可点击的文本对象
     * @param targetStr 目标字符串
     * @param onClick 点击回调
     */
    private fun setClickableText(spannableString: SpannableStringBuilder, targetStr: String, onClick: () -> Unit) {
        // Searches a fixed snapshot of the text. Spans do not change characters, so the found
        // indices stay valid. targetStr must not be empty, because each search restarts at
        // endIndex. Example: a six-character target found at 10 gets the span [10, 16), and the
        // next search starts at 16.
        val fullText = spannableString.toString()
        var startIndex = fullText.indexOf(targetStr)
        while (startIndex >= 0) {
            val endIndex = startIndex + targetStr.length
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClick()
                }
                
                // Replaces the default link look with a fixed colour and no underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#9B72DF")
                    ds.isUnderlineText = false
                }
            }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            // 查找下一个位置
            startIndex = fullText.indexOf(targetStr, endIndex)
        }
    }

    /**
     * Used only when the HTTP status is not successful; every other path starts MainActivity
     * inline.
     */
    fun gotoActivity(){
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun getInfo(){
        // execute() blocks, so the request runs on the IO dispatcher inside a coroutine launched
        // on Main.
        CoroutineScope(Dispatchers.Main).launch {
            // 请求接口
            withContext(Dispatchers.IO) {
                try {
                    val client = OkHttpClient()
                    // The channel name id is sent as a query parameter, so the configuration
                    // returned can differ per channel.
                    val url = "https://api.example/api/get-json-file?channel_id=${ChannelManager.getChannelNameId(this@SplashActivity)}"
                    val request = Request.Builder().url(url).build()
                    client.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            println("请求失败: ${resp.code}")
                            gotoActivity()
                            return@use
                        }
                        // A missing body becomes an empty string before it is passed to GsonUtils.
                        val bodyStr = resp.body?.string().orEmpty()
                        Log.i("sp_ad","getInfo: "+bodyStr)
                        // The anonymous TypeToken keeps the generic argument, so data is parsed as
                        // UpgradeBean and not as a generic map.
                        val type = object : TypeToken<ApiResponse<UpgradeBean>>() {}.type
                        val apiResp: ApiResponse<UpgradeBean> = GsonUtils.fromJson(bodyStr, type)

                        // SerialConfig is only written for code 200 with non-null data. Otherwise
                        // it keeps whatever values it already had.
                        if (apiResp.code == 200 && apiResp.data != null) {
                            val bean = apiResp.data!!
                            Log.i("sp_ad","getInfo: "+bean)
                            // 将关键字段写入 SerialConfig 供全局使用
                            SerialConfig.versionCode = bean.version
                            SerialConfig.versionNote = bean.versionNote
                            SerialConfig.pathUrl = bean.pathUrl
                            SerialConfig.adFlag = bean.status
                            SerialConfig.ADID = bean.adId
                            SerialConfig.SPLASH_AD = bean.splashAd
                            SerialConfig.REWARD_AD = bean.rewardAd
                            SerialConfig.FEED_AD = bean.feedAd
                            SerialConfig.SCREEN_AD = bean.screenAd
                            SerialConfig.adNum = bean.adNum

                            // This overrides the adFlag set above. If the installed version code
                            // equals bean.version, versionStatus is used; otherwise status is
                            // used. Example: installed 12 with version 12 uses versionStatus,
                            // while version 13 uses status.
                            if (StringUtils.getAppVersionCode() == bean.version.toInt()) {
                                SerialConfig.adFlag = bean.versionStatus
                            } else {
                                SerialConfig.adFlag = bean.status
                            }
                            // Either value of status leads to MainActivity. status affects only
                            // the SerialConfig values written above.
                            if (bean.status == 0) {
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                finish()
                            } else {
                                // 广告状态为非0时，也进入主界面
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                finish()
                            }
                        } else {
                            Log.i("sp_ad","getInfo: 响应失败 code=${apiResp.code}, msg=${apiResp.msg}")
                            // 接口响应异常：直接进入主界面
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    // Network, parsing or conversion errors are logged, and the app still moves on
                    // to MainActivity.
                    Log.i("sp_ad","getInfo: "+e)
                    // 网络、解析或未知错误：直接进入主界面
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }
}
