/*
 * Pairs a type string with a content string, both reassignable.
 */
package com.calvonex.smart.anyang.m.bean

data class PushEvent(var type: String,var content:String)
