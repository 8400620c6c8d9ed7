package com.calvonex.smart.anyang.m.bean

import com.calvonex.zwf.autonolibrary.beacon.Beacon

/**
 * The best beacons of one scoring round, posted for inspection.
 */
data class AutoNoTestEvent(var beacons: List<Beacon>)
