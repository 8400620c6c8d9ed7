/*
 * Wraps a MutableList of Product, so entries can be added or removed in place.
 */
package com.calvonex.smart.anyang.m.bean

data class PSearchRecord(var list: MutableList<Product>)
