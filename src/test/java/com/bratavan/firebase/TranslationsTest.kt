package com.bratavan.firebase

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TranslationsTest {
    @Test
    fun translatesOrGivesTheKey() {
        AppContext.setApplication(RuntimeEnvironment.getApplication())
        assertEquals("Ready to scan", TranslationStore.translate("Scan_Scan_Ready"))
        assertEquals("Scan_Unknown_Key", TranslationStore.translate("Scan_Unknown_Key"))
    }
}
