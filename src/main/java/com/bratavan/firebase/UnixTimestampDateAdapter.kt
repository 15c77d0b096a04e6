/*
 * Stores a Date as whole Unix seconds: write divides milliseconds by 1000, dropping the remainder,
 * so 1500 ms is written as 1 and read back as 1000 ms.
 */
package com.bratavan.firebase

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date

class UnixTimestampDateAdapter : TypeAdapter<Date>() {
    override fun write(out: JsonWriter, value: Date?) {
        if (value != null)
            out.value(value.time / 1000)
        else
            out.nullValue()
    }

    override fun read(r: JsonReader): Date {
        return Date(r.nextLong() * 1000)
    }
}
