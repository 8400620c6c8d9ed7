/*
 * A ViewPager that catches IllegalArgumentException thrown by the base class while handling or
 * intercepting touches. It prints the stack trace and returns false, so the event counts as not
 * consumed or not intercepted rather than crashing.
 */
package com.calvonex.smart.anyang.m.ui.wdg

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class HViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
            // Returning false leaves the event for the parent views to handle.
            false
        }

    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
            false
        }

    }


}
