/*
 * Checks that TranslationStore.translate returns the stored text for a known key and falls back to
 * the key itself when there is none.
 */
package com.bratavan.firebase

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationsTest {
    @Test
    fun translatesOrGivesTheKey() {
        assertEquals("Ready to scan", TranslationStore.translate("Scan_Scan_Ready"))
        assertEquals("Scan_Unknown_Key", TranslationStore.translate("Scan_Unknown_Key"))
    }
}
