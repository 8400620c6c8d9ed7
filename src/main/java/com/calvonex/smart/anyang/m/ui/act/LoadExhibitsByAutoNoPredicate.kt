/*
 * Lets an exhibit list through only when its size is above zero.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.bean.ExhibitBean

import io.reactivex.functions.Predicate

internal object LoadExhibitsByAutoNoPredicate : Predicate<List<ExhibitBean>> {
    override fun test(t: List<ExhibitBean>) = t.size > 0
}
