/*
 * Lets a custom route's navigation list through only when it has at least one entry.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.bean.NavigationParent

import io.reactivex.functions.Predicate

internal object RequestCustomRouteListDataPredicate : Predicate<List<NavigationParent>> {
    override fun test(t: List<NavigationParent>) = !t.isEmpty()
}
