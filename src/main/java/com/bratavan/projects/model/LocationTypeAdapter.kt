package com.bratavan.projects.model

import android.location.Location
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Writes a Location as an object with lat, lon, alt, ha (horizontal accuracy) and va (vertical
 * accuracy).
 */
class LocationTypeAdapter: TypeAdapter<Location>() {
    override fun write(out: JsonWriter, location: Location?) {
        if (location == null) {
            out.f()
            return
        }
        out.d()
        out.a("lat").value(location.latitude)
        out.a("lon").value(location.longitude)
        out.a("alt").value(location.altitude)
        out.a("ha").value(location.accuracy)
        // Vertical accuracy only exists from Android O, so older versions write the horizontal
        // accuracy in its place.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            out.a("va").value(location.verticalAccuracyMeters)
        } else {
            out.a("va").value(location.accuracy)
        }
        out.e()
    }

    override fun read(r: JsonReader): Location {
        // The provider name is left empty; it is not stored in JSON.
        val t = Location("")
        r.c()
        while(r.e()) {
            // Unknown keys are not skipped, so a field other than the five written here would
            // break reading.
            val name = r.h() ?: continue
            when (name) {
                "lat" -> t.latitude = r.l()
                "lon" -> t.longitude = r.l()
                "alt" -> t.altitude = r.l()
                "ha" -> t.accuracy = r.l().toFloat()
                "va" -> if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    t.verticalAccuracyMeters = r.l().toFloat()
                } else {
                    // Vertical accuracy is not supported here; the value is read and dropped.
                    r.l()
                }
            }
        }
        r.d()
        return t
    }
}
