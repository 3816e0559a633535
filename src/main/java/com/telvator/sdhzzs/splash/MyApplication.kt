/*
 * Stores the application context, places toasts at the top of the screen and starts Umeng
 * analytics only after privacy consent. Consent counts only when the stored agreement is "yes" and
 * its stored version equals CURRENT_PRIVACY_VERSION. grantPrivacyConsent records both values and
 * then initializes Umeng, while onCreate initializes it at startup only if consent already holds.
 * A volatile flag checked inside a lock keeps initialization to once per process.
 */
package com.telvator.sdhzzs.splash

import android.app.Application
import android.content.Context
import android.view.Gravity
import com.drake.tooltip.ToastConfig
import com.drake.tooltip.interfaces.ToastGravityFactory
import com.telvator.sdhzzs.utils.ChannelManager
import com.umeng.commonsdk.UMConfigure

class MyApplication : Application() {
    companion object {
        lateinit var mContext: Context
        private const val PRIVACY_PREFERENCES = "isPlace"
        private const val PRIVACY_AGREEMENT_KEY = "agree"
        private const val PRIVACY_VERSION_KEY = "privacy_version"
        /**
         * Raising this value makes earlier consent fail the check, so the agreement must be
         * granted again.
         */
        private const val CURRENT_PRIVACY_VERSION = 2
        private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"

        @Volatile
        private var umengInitialized = false

        fun hasPrivacyConsent(context: Context): Boolean {
            val preferences = context.getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE)
            // An agreement saved as "yes" with version 1 returns false while the current version
            // is 2.
            return preferences.getString(PRIVACY_AGREEMENT_KEY, "") == "yes" &&
                preferences.getInt(PRIVACY_VERSION_KEY, 0) == CURRENT_PRIVACY_VERSION
        }

        fun grantPrivacyConsent(context: Context) {
            context.getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE).edit().apply {
                putString(PRIVACY_AGREEMENT_KEY, "yes")
                putInt(PRIVACY_VERSION_KEY, CURRENT_PRIVACY_VERSION)
                apply()
            }
            initializeUmengAfterConsent(context)
        }

        fun initializeUmengAfterConsent(context: Context) {
            if (umengInitialized) return
            synchronized(this) {
                // Checked again inside the lock so that a second thread that waited here does not
                // initialize twice.
                if (umengInitialized) return
                val appContext = context.applicationContext
                // The policy grant result is submitted before init.
                UMConfigure.submitPolicyGrantResult(appContext, true)
                UMConfigure.init(
                    appContext,
                    UMENG_APP_KEY,
                    ChannelManager.getChannelId(appContext) ?: "",
                    UMConfigure.DEVICE_TYPE_PHONE,
                    ""
                )
                // Set only after init returns, so if init throws, a later call retries.
                umengInitialized = true
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        mContext = applicationContext
        ToastConfig.initialize(
            this,
            ToastGravityFactory(Gravity.TOP, yOffset = 100)
        )
        if (hasPrivacyConsent(this)) {
            initializeUmengAfterConsent(this)
        }
    }
}
