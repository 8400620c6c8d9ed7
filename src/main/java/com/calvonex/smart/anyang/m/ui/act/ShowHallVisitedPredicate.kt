/*
 * Lets a string through only when it has at least one character.
 */
package com.calvonex.smart.anyang.m.ui.act

import io.reactivex.functions.Predicate

internal object ShowHallVisitedPredicate : Predicate<String> {
    override fun test(t: String) = t.length > 0
}
