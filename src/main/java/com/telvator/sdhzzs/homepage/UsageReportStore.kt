/*
 * Keeps a short history of optimization results as one JSON array string in private
 * SharedPreferences. recordOptimization puts a new entry at the front and trims the list.
 * readOptimizationRecords parses the string back into records, filling in fallback values.
 * clearOptimizationRecords deletes the key so later reads return an empty list. All three methods
 * share only that one preference key.
 */
package com.telvator.sdhzzs.homepage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UsageReportStore {

    /**
     * recordedAt holds epoch milliseconds from System.currentTimeMillis, or 0 when a stored entry
     * lacks it.
     */
    data class OptimizationRecord(
        val gameName: String,
        val functionName: String,
        val success: Boolean,
        val detail: String,
        val recordedAt: Long
    )

    private const val PREFERENCES_NAME = "usage_report_data"
    private const val KEY_REPORTS = "optimization_reports"
    /**
     * With 20 entries already stored, a new record keeps only the first 19 old ones, so the oldest
     * is dropped and the count stays at 20.
     */
    private const val MAX_REPORT_COUNT = 20

    fun recordOptimization(
        context: Context,
        gameName: String,
        functionName: String,
        success: Boolean,
        detail: String
    ) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val oldArray = JSONArray(preferences.getString(KEY_REPORTS, "[]") ?: "[]")
        // Newest record first, followed by the most recent older ones up to the limit
        val newArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("gameName", gameName)
                    put("functionName", functionName)
                    put("success", success)
                    put("detail", detail)
                    put("recordedAt", System.currentTimeMillis())
                }
            )
            for (index in 0 until minOf(oldArray.length(), MAX_REPORT_COUNT - 1)) {
                put(oldArray.getJSONObject(index))
            }
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate read sees the new list.
        preferences.edit().putString(KEY_REPORTS, newArray.toString()).apply()
    }

    fun readOptimizationRecords(context: Context): List<OptimizationRecord> {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A malformed stored string falls back to an empty array instead of throwing.
        val json = runCatching {
            JSONArray(preferences.getString(KEY_REPORTS, "[]") ?: "[]")
        }.getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until json.length()) {
                // Entries that are not JSON objects are skipped.
                val item = json.optJSONObject(index) ?: continue
                add(
                    OptimizationRecord(
                        gameName = item.optString("gameName", "未知游戏"),
                        functionName = item.optString("functionName", "画质优化"),
                        success = item.optBoolean("success", false),
                        detail = item.optString("detail", "未提供结果说明"),
                        recordedAt = item.optLong("recordedAt", 0)
                    )
                )
            }
        }
    }

    fun clearOptimizationRecords(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.edit().remove(KEY_REPORTS).apply()
    }
}
