/*
 * Lets a route path through only when its road collection is non-empty.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.bean.RoutePathBean

import io.reactivex.functions.Predicate

internal object RequestRoutePathPredicate : Predicate<RoutePathBean> {
    override fun test(t: RoutePathBean) = !t.road.isEmpty()
}
