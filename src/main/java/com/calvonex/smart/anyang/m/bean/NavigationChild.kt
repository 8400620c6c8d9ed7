/*
 * Item with a fixed id, image, integer axis_x/axis_y position and title; only status and likes can
 * be reassigned.
 */
package com.calvonex.smart.anyang.m.bean

data class NavigationChild(val id: Int,
                           val img: String,
                           val axis_x: Int,
                           val axis_y: Int,
                           val title: String,
                           var status: Int,
                           var likes:String)
