/*
 * Checks CommonUtil's helpers directly: phone and ID card validation against samples that must
 * pass and samples that must fail, the language-to-code mapping driven by
 * AppConfig.defaultLanguage, and play-time formatting from milliseconds.
 */
package com.calvonex.smart.anyang.m.jobs

import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The CommonUtil rules the account, feedback, user info and player screens rest on. */
@RunWith(RobolectricTestRunner::class)
class CommonUtilTest {

    @Test
    fun phoneAndIdCardChecks() {
        assertTrue(CommonUtil.checkPhone("13800138000"))
        // The accepted sample is eleven digits starting with 1. The refused ones have ten or
        // twelve digits, a leading 2, a letter or a leading space. Each sample doubles as its own
        // assertion message.
        listOf("", "1380013800", "138001380001", "23800138000", "1380013800a", " 13800138000").forEach { assertFalse(it, CommonUtil.checkPhone(it)) }
        // Eighteen characters ending in a digit or in X of either case pass, and so do fifteen
        // digits. X anywhere but last, a final Z, seventeen or nineteen characters, and fifteen
        // characters containing X are all refused.
        listOf("410502198001011234", "41050219800101123X", "41050219800101123x", "410502800101123").forEach { assertTrue(it, CommonUtil.checkIDCard(it)) }
        listOf("", "41050219800101123", "4105021980010112345", "41050219800101123Z", "4105021980010112X4", "41050280010112X").forEach { assertFalse(it, CommonUtil.checkIDCard(it)) }
    }

    @Test
    fun languageCodesAndPlayTime() {
        // FRENCH has no code of its own and gets 1, the same code as CHINESE.
        val codes = mapOf("CHINESE" to 1, "ENGLISH" to 2, "JAPANESE" to 3, "KOREAN" to 4, "FRENCH" to 1)
        try {
            codes.forEach { (lang, code) -> AppConfig.defaultLanguage = lang; assertEquals(lang, code, CommonUtil.lang2Int()) }
        } finally {
            AppConfig.defaultLanguage = "CHINESE"
        }
        assertEquals("00:00", CommonUtil.getFormatPlayTime(0))
        // Milliseconds are truncated to whole seconds, so 59999 gives 00:59 and 125999 gives
        // 02:05. Minutes never roll over into hours: 3600000 gives 60:00.
        assertEquals("00:59", CommonUtil.getFormatPlayTime(59999))
        assertEquals("02:05", CommonUtil.getFormatPlayTime(125999))
        assertEquals("60:00", CommonUtil.getFormatPlayTime(3600000))
    }
}
