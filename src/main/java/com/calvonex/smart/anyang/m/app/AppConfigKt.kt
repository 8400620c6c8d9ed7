@file:JvmName("AppConfigKt")

package com.calvonex.smart.anyang.m.app

/**
 * LANG_CHINESE is the default of AppConfig.defaultLanguage.
 */
const val LANG_CHINESE="CHINESE"
const val LANG_ENGLISH="ENGLISH"
const val LANG_KOREAN="KOREAN"
const val LANG_JAPANESE="JAPANESE"
/**
 * Default of AppConfig.deviceNo.
 */
const val DEFAULT_DEVICE_NO="AND0000000001"
