package com.calvonex.smart.anyang.m.bean

/**
 * The floor map of an exhibit together with the exhibits placed on it.
 */
data class LocationBean(val map_info: MapInfo, val exhibit_info: List<ExhibitBeanLocation>)
