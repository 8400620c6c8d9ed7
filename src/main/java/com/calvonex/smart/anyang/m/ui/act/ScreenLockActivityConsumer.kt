/*
 * Wraps a Kotlin function as an RxJava Consumer, handing each accepted value straight to it.
 */
package com.calvonex.smart.anyang.m.ui.act

import io.reactivex.functions.Consumer

internal class ScreenLockActivityConsumer(private val function: Function1<Any, Unit>) : Consumer<Any> {
    override fun accept(p0: Any) {
        function.invoke(p0)
    }
}
