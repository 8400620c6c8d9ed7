package com.calvonex.smart.anyang.m.bean

/**
 * Exhibit search records; copy() is shallow, so copies share the list.
 */
data class ESearchRecord(var list: MutableList<ExhibitBeanSearch>)
