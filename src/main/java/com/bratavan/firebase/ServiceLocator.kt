/*
 * Loads the bundled config.json once, when the object is first used, and hands out its top-level
 * sections deserialized by Gson. A missing key deserializes an empty object instead, so fields
 * keep their defaults.
 */
package com.bratavan.firebase

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

object ServiceLocator {

    private val gson = Gson()
    private val data: JsonObject

    init {
        val inputStream = CustomAssets.openCustomAsset("config.json")
        val reader = InputStreamReader(inputStream, "UTF-8")

        data = JsonParser().parse(reader) as JsonObject
        inputStream.close()
    }

    fun <T> get(key: String, classOfT: Class<T>): T
    {
        return gson.fromJson(if (data.has(key)) data.get(key) else JsonObject(), classOfT)
    }

    fun getAppName(): String {
        val packageName = AppContext.requireApplication().packageName
        val segments = packageName.split(".")
        // Takes the third dot-separated segment, so "a.b.c.d" gives "c". Shorter names come back
        // whole.
        if(segments.size >= 3) {
            return segments[2]
        }
        return packageName
    }
}
