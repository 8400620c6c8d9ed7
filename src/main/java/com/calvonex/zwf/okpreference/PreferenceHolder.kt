/*
 * Property delegates that keep values in the default SharedPreferences. The companion holds the
 * preferences that setContext sets once, and the inline bind functions capture the property's
 * class and full generic Type. The nullable binder reads its key on first access, caches the
 * result and writes each set back with apply. With testingMode on, values live only in the binder.
 */
package com.calvonex.zwf.okpreference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Base of objects whose properties live in SharedPreferences. Call PreferenceHolder.setContext(context)
 * once (Application.onCreate) before reading any bound property.
 */
abstract class PreferenceHolder {

    /**
     * Reification gives both the KClass and a TypeToken Type such as List<Int>, whose type
     * argument the KClass alone loses to erasure.
     */
    inline fun <reified T : Any> bindToPreferenceField(default: T, key: String? = null): ReadWriteProperty<PreferenceHolder, T> =
            PreferenceFieldBinder(T::class, default, object : TypeToken<T>() {}.type, key)

    inline fun <reified T : Any> bindToPreferenceFieldNullable(key: String? = null): ReadWriteProperty<PreferenceHolder, T?> =
            PreferenceFieldBinderNullable(T::class, object : TypeToken<T>() {}.type, key)

    companion object {
        var testingMode = false
        var preferences: SharedPreferences? = null
        val preferencesGson: Gson = Gson()
        // Throws Error rather than Exception, so a catch of Exception does not hide a missing
        // setContext call.
        val preferencesOrThrowError: SharedPreferences
            get() = preferences ?: throw Error("PreferenceHolder.setContext(context) was not called")

        fun setContext(context: Context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        }
    }
}

/** The key given to the binder, or the property name. */
fun getKey(key: String?, property: KProperty<*>): String = key ?: property.name

/** A nullable property: a missing key reads as null, null removes the key. */
class PreferenceFieldBinderNullable<T : Any>(val clazz: KClass<T>, val type: Type, val key: String?) : ReadWriteProperty<PreferenceHolder, T?> {
    private var field: T? = null
    /**
     * Tells a cached null apart from a key not yet read. Once true, changes made to the
     * preferences by other code are not seen.
     */
    private var read = false

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        if (!read && !PreferenceHolder.testingMode) {
            val pref = PreferenceHolder.preferencesOrThrowError
            val k = getKey(key, property)
            // Checking contains first makes a missing key read as null without calling
            // getFromPreference.
            field = if (pref.contains(k)) pref.getFromPreference(clazz, type, k) else null
            read = true
        }
        return field
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        read = true
        if (PreferenceHolder.testingMode) return
        val edit = PreferenceHolder.preferencesOrThrowError.edit()
        if (value == null) edit.remove(getKey(key, property)) else edit.putValue(clazz, value, getKey(key, property))
        edit.apply()
    }
}
