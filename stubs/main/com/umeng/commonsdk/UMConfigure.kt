/*
 * Stand-in for the Umeng analytics SDK (com.umeng.commonsdk), a remote service that is not
 * rebuilt here: it takes the calls the app makes and logs them under the tag "UMConfigure".
 */
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    private const val TAG = "UMConfigure"

    @JvmStatic
    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        Log.i(TAG, "submitPolicyGrantResult: $granted")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        Log.i(TAG, "init: channel=$channel, deviceType=$deviceType")
    }
}
