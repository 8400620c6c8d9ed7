/*
 * Holds one map facility's id, title and image reference.
 */
package com.calvonex.smart.anyang.m.bean

data class MapFacility(val id: Int, val title: String, val img: String)
