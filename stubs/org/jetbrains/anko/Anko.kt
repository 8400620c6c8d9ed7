// Stand-in for Anko (org.jetbrains.anko): logging, toasts, intents, services, find, progress dialog.
package org.jetbrains.anko

import android.app.Activity
import android.app.ProgressDialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast
import java.io.Serializable

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.let { if (it.length <= 23) it else it.substring(0, 23) }
}

fun AnkoLogger.info(message: Any?) = log(Log.INFO, message)

fun AnkoLogger.error(message: Any?) = log(Log.ERROR, message)

inline fun AnkoLogger.error(message: () -> Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message()?.toString() ?: "null")
}

private fun AnkoLogger.log(level: Int, message: Any?) {
    val tag = loggerTag
    if (Log.isLoggable(tag, level)) Log.println(level, tag, message?.toString() ?: "null")
}

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/**
 * This stub returns the dialog without showing it, so callers must call show() themselves. Anko's
 * version calls show() before returning.
 */
fun Context.indeterminateProgressDialog(message: CharSequence? = null): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(message)
        }

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        Intent(this, T::class.java).also { fillIntent(it, params) }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(intentFor<T>(*params), requestCode)

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>): ComponentName? =
        startService(intentFor<T>(*params))

inline fun <reified T : Service> Context.stopService(): Boolean = stopService(Intent(this, T::class.java))

@PublishedApi
internal fun fillIntent(intent: Intent, params: Array<out Pair<String, Any?>>) {
    for ((key, value) in params) {
        // Anko also maps Short, Byte, Char and typed arrays to their own putExtra overloads, and
        // it throws AnkoException for unsupported types. Here Short, Byte, Char and arrays all
        // fall into the Serializable branch.
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value.javaClass.name}")
        }
    }
}
