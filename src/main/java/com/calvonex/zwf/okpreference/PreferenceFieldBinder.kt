/*
 * A property delegate that binds a PreferenceHolder property to a SharedPreferences entry of type
 * T and keeps the last value in memory. getValue returns the cached value or reads it once from
 * preferences through getFromPreference, using the key built by getKey. setValue updates the cache
 * and queues a write on a shared executor, but only when the value differs. In testing mode,
 * preferences are never touched: reads return the cache or the default, and writes stay in memory.
 * clear resets the property by writing the default through setValue.
 */
package com.calvonex.zwf.okpreference

import android.content.SharedPreferences
import java.lang.reflect.Type
import java.util.concurrent.Executors
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class PreferenceFieldBinder<T:Any>(val clazz: KClass<T>, val default: T, val type: Type, val key: String?) : ReadWriteProperty<PreferenceHolder, T> {

    /**
     * null means nothing has been loaded or set yet. T is non-null, so any cached value is
     * non-null.
     */
    var field: T? = null

    fun clear(thisRef: PreferenceHolder, property: KProperty<*>) {
        setValue(thisRef, property, default)
    }

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T {
        return if(PreferenceHolder.testingMode) {
            field ?: default
        } else {
            // apply stores the value it reads, so later reads skip preferences.
            field ?: readValue(property).apply { field = this }
        }
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T) {
        // An equal value skips both the cache update and the write, with equality judged by
        // equals.
        if (value != field) {
            field = value
            if (!PreferenceHolder.testingMode) saveNewValue(property, value)
        }
    }

    // Writes the value to the preferences on a background thread, one write after the other
    private fun saveNewValue(property: KProperty<*>, value: T) {
        writer.execute {
            // Preferences are looked up on the writer thread when the write runs, not at the time
            // setValue is called.
            val pref = PreferenceHolder.preferencesOrThrowError
            pref.edit().apply {
                putValue(clazz, value, getKey(key, property))
            }.apply()
        }
    }

    private fun readValue(property: KProperty<*>): T {
        val pref = PreferenceHolder.preferencesOrThrowError
        return pref.getValue(property)
    }

    private fun SharedPreferences.getValue(property: KProperty<*>): T {
        val key = getKey(key, property)
        return getFromPreference(clazz, type, default, key)
    }

    companion object {
        /**
         * All binder instances share one executor. Its daemon thread does not keep the process
         * alive.
         */
        private val writer = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
}
