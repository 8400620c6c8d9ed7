/*
 * Holds a read-only list of strings alongside a list of MapPoint entries named road.
 */
package com.calvonex.smart.anyang.m.bean

data class RoutePathBean(val list: List<String>, val road: List<MapPoint>)
