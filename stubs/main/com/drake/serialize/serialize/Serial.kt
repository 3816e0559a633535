/*
 * Stand-in for the com.drake:serialize library, which no registry here serves: a property
 * delegate that keeps its value as JSON in the app's SharedPreferences (utilcodex's Utils.getApp()).
 */
package com.drake.serialize.serialize

import android.content.Context
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private const val PREFERENCES_NAME = "serialize"

/** A stored property; default is read while nothing has been stored. */
fun <T : Any> serial(default: T): ReadWriteProperty<Any, T> = SerialDelegate(default)

private class SerialDelegate<T : Any>(private val default: T) : ReadWriteProperty<Any, T> {

    private fun key(thisRef: Any, property: KProperty<*>) = "${thisRef.javaClass.name}.${property.name}"

    private fun preferences() = Utils.getApp().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val json = preferences().getString(key(thisRef, property), null) ?: return default
        return GsonUtils.fromJson(json, default.javaClass)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        preferences().edit().putString(key(thisRef, property), GsonUtils.toJson(value)).apply()
    }
}
