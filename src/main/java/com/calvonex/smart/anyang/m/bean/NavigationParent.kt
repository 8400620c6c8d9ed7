/*
 * Groups NavigationChild items under a name and floor; the list may be null and status defaults to
 * 0.
 */
package com.calvonex.smart.anyang.m.bean

data class NavigationParent(
    var status: Int = 0,
    val name: String,
    val floor: Int,
    val list: List<NavigationChild>?
)
