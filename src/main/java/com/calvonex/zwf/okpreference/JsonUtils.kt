/*
 * Gson helpers that use the shared Gson of PreferenceHolder. toJson maps null to null, and
 * fromJson wraps any parse failure in an Error that names the target type and the input.
 */
package com.calvonex.zwf.okpreference

import java.lang.reflect.Type

public fun Any?.toJson(): String? = if (this == null) null else PreferenceHolder.preferencesGson.toJson(this)

@Suppress("UNCHECKED_CAST")
public fun <T> String.fromJson(type: Type): T {
    try {
        return PreferenceHolder.preferencesGson.fromJson<T>(this, type)
    } catch(t: Throwable) {
        throw Error("Error in parsing to $type. Possibly lack of gson serializers. The string to parse: \"$this\"", t)
    }
}
