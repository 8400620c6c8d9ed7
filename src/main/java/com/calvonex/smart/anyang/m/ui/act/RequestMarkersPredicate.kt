/*
 * Lets a map marker list through only when it holds at least one marker.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.bean.MapMarker

import io.reactivex.functions.Predicate

internal object RequestMarkersPredicate : Predicate<List<MapMarker>> {
    override fun test(t: List<MapMarker>) = !t.isEmpty()
}
