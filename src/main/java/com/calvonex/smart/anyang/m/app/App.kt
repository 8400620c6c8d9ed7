/*
 * Keeps a static handle to the Application, sets up Hawk and the preference holder at process
 * start, and can finish every listed activity at once.
 */
package com.calvonex.smart.anyang.m.app

import android.app.Activity
import android.app.Application
import com.calvonex.zwf.okpreference.PreferenceHolder
import com.orhanobut.hawk.Hawk

class App : Application() {

    companion object {
        lateinit var instance: App

        /** Activities to close on exit. */
        val actList = mutableListOf<Activity>()

        fun exit() {
            // Activities already finishing are skipped, and the clear drops the list's references
            // to them.
            actList.forEach { if (!it.isFinishing) it.finish() }
            actList.clear()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Hawk.init(this).build()
        PreferenceHolder.setContext(this)
    }
}
