package com.calvonex.smart.anyang.m.bean

/**
 * A facility route split by floor; a list is empty when the route does not touch that floor.
 */
data class FacilityRouteItem(val floor2: List<MapPoint>, val floor3: List<MapPoint>)
