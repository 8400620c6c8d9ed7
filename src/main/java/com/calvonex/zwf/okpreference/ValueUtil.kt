/*
 * Reads and writes SharedPreferences values by branching on the Kotlin class's simple name.
 * String, Int, Long, Float and Boolean use the matching typed call, and any other class is stored
 * as a JSON string and parsed back with the given Type. The key-only reader gets a default from
 * getDefault, then calls the full reader.
 */
package com.calvonex.zwf.okpreference

import android.content.SharedPreferences
import java.lang.reflect.Type
import kotlin.TypeCastException
import kotlin.reflect.KClass

/**
 * Desc:   SharedPreferences 按类型存取值的工具
 *     基本类型直接读写，其他类型以 JSON 字符串保存
 */

fun SharedPreferences.Editor.putValue(clazz: KClass<*>, value: Any, key: String) = when (clazz.simpleName) {
    "String" -> {
        putString(key, value as String)
    }
    "Int" -> {
        putInt(key, value as Int)
    }
    "Long" -> {
        putLong(key, value as Long)
    }
    "Float" -> {
        putFloat(key, value as Float)
    }
    "Boolean" -> {
        putBoolean(key, value as Boolean)
    }
    else-> {
        putString(key, value.toJson())
    }
}

fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>,type: Type,defValue: T?, key: String): T = when (clazz.simpleName) {
                "String" -> {
                    (getString(key, defValue as? String) ?: throw  TypeCastException("null cannot be cast to non-null type T")) as T
                }

                "Int" -> {
                    getInt(key, defValue as Int) as T
                }
                "Long" -> {
                    getLong(key, defValue as Long) as T
                }
                "Float" -> {
                    getFloat(key, defValue as Float) as T
                }
                "Boolean" -> {
                    getBoolean(key, defValue as Boolean) as T
                }
                else->{
                    val jsonString= getString(key, defValue.toJson())
                    jsonString.fromJson(type)
                }

            }

fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>,type: Type, key: String): T?  = getFromPreference(clazz,type,getDefault(clazz),key)





/**
 * Int, Long and Float default to -1 and Boolean to false. String and other classes get null, so a
 * missing String key makes the reader throw.
 */
private fun  <T : Any> getDefault(clazz: KClass<T>): T? = when (clazz.simpleName) {
    "String" -> {
        null
    }
    "Int" -> {
        -1
    }
    "Long" -> {
        -1L
    }
    "Float" -> {
        -1F
    }
    "Boolean" -> {
        false
    }
    else->{
        null
    }
} as? T
