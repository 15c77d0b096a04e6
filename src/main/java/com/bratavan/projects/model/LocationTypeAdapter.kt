/*
 * Converts an Android Location to and from a small JSON object with short keys for latitude,
 * longitude, altitude and horizontal and vertical accuracy. Writing emits a JSON null for a null
 * location. Reading fills a fresh Location one field at a time, so keys absent from the JSON leave
 * the Location defaults in place.
 */
package com.bratavan.projects.model

import android.location.Location
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class LocationTypeAdapter: TypeAdapter<Location>() {
    override fun write(out: JsonWriter, location: Location?) {
        if (location == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        out.name("lat").value(location.latitude)
        out.name("lon").value(location.longitude)
        out.name("alt").value(location.altitude)
        out.name("ha").value(location.accuracy)
        // verticalAccuracyMeters needs API level 26 (O); on older devices the horizontal accuracy
        // is written in its place, so "va" is present on every platform.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            out.name("va").value(location.verticalAccuracyMeters)
        } else {
            out.name("va").value(location.accuracy)
        }
        out.endObject()
    }

    override fun read(r: JsonReader): Location {
        // The provider is left empty because it is not part of the JSON.
        val t = Location("")
        r.beginObject()
        while(r.hasNext()) {
            val name = r.nextName() ?: continue
            // Each number is read as a double, and the accuracy fields are narrowed to Float
            // because Location stores them as Float.
            when (name) {
                "lat" -> t.latitude = r.nextDouble()
                "lon" -> t.longitude = r.nextDouble()
                "alt" -> t.altitude = r.nextDouble()
                "ha" -> t.accuracy = r.nextDouble().toFloat()
                "va" -> if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    t.verticalAccuracyMeters = r.nextDouble().toFloat()
                } else {
                    // Vertical accuracy is not supported here; the value is read and dropped.
                    r.nextDouble()
                }
            }
        }
        r.endObject()
        return t
    }
}
