/*
 * Adapts a Kotlin function to an RxJava Consumer and discards the function's result.
 */
package com.calvonex.smart.anyang.m.ui.frg

import io.reactivex.functions.Consumer

internal class UserCenterFragmentConsumer(private val function: (Any) -> Any) : Consumer<Any> {

    override fun accept(o: Any) {
        function(o)
    }
}
