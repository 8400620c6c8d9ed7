/*
 * Lets an exhibit list through only when it holds at least one item.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.bean.ExhibitBean

import io.reactivex.functions.Predicate

internal object LoadAllDataPredicate : Predicate<List<ExhibitBean>> {
    override fun test(t: List<ExhibitBean>) = !t.isEmpty()
}
