/*
 * Holds deck settings filled from Gson-annotated fields: a default DisplayConfig and a list of
 * strings for default collections. The shared instance is fetched from ServiceLocator under "Deck"
 * on the first read of instance.
 */
package com.bratavan.deck

import android.content.Context
import android.content.SharedPreferences
import com.bratavan.firebase.ServiceLocator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Collections

internal class DeckConfiguration {
    @Expose @SerializedName("DisplayConfigDefault")
    val displayConfigDefault = DisplayConfig()

    @Expose @SerializedName("DefaultCollections")
    val defaultCollections: List<String> = Collections.emptyList()

    companion object {
        // The Lazy itself is exposed, so isInitialized() can be checked without starting the
        // fetch.
        @JvmStatic val lazyInstance = lazy { ServiceLocator.get("Deck", DeckConfiguration::class.java) }
        val instance: DeckConfiguration by lazyInstance

        @JvmStatic fun getPreferences(context: Context): SharedPreferences {
            // A private preferences file named "Deck", separate from the fetched configuration.
            return context.getSharedPreferences("Deck", Context.MODE_PRIVATE)
        }
    }
}
