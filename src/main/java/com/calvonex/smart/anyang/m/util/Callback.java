/*
 * Generic callback that takes any number of arguments of one type.
 */
package com.calvonex.smart.anyang.m.util;

public interface Callback<T> {
    void call(T... args);
}
