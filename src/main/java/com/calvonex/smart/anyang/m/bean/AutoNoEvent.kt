package com.calvonex.smart.anyang.m.bean

/**
 * A new beacon number announced by BleNoService.
 */
data class AutoNoEvent(var autoNo: Int)
