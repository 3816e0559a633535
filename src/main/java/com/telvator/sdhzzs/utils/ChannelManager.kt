package com.telvator.sdhzzs.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the channel this build was made for from the manifest's application meta-data.
 */
object ChannelManager {
    private const val KEY_CHANNEL_ID = "CHANNEL_ID"
    private const val KEY_CHANNEL_NAME_ID = "CHANNEL_NAME_ID"

    fun getChannelId(context: Context): String? = readMetaData(context, KEY_CHANNEL_ID)

    fun getChannelNameId(context: Context): String? = readMetaData(context, KEY_CHANNEL_NAME_ID)

    private fun readMetaData(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A value made only of digits is stored as a number, so it is read as Any.
        return info.metaData?.get(key)?.toString()
    }
}
