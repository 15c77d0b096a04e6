package com.bratavan.localization

/**
 * The translations, under the name the UI code uses.
 */
typealias Localization = com.bratavan.firebase.TranslationStore
