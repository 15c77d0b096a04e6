/*
 * Loads one JSON object of strings on first translate, from the custom asset named by the
 * app_translation resource. AppContext's application must be set by then. A key with no entry
 * translates to itself.
 */
package com.bratavan.firebase

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

class TranslationStore {
    companion object {
        /**
         * A key that is present but holds a non-string value makes asString throw rather than fall
         * back to the key.
         */
        fun lookup(store: TranslationStore, key: String) = store.strings[key]?.asString ?: key

        private val instance by lazy { TranslationStore() }

        fun translate(key: String) = lookup(instance, key)
    }

    private val strings: JsonObject

    init {
        val application = AppContext.requireApplication()
        val appTranslation = application.resources.getString(R.string.app_translation)
        val translationPath = "Translation/${appTranslation}"
        val translationStream = CustomAssets.openCustomAsset(translationPath)
        // The cast fails if the file's top-level value is not a JSON object.
        strings = JsonParser.parseReader(InputStreamReader(translationStream, "UTF-8")) as JsonObject
        translationStream.close()
    }
}
