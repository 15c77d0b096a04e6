/*
 * Wraps a Volley request whose body and response are JSON mapped through Gson. The body is
 * serialized when Volley asks for it. The response bytes are decoded with the charset named in the
 * response headers and parsed into responseType. Failures reach errorListener wrapped in ApiError,
 * which pulls the status code and a server message out of the error response.
 */
package com.bratavan.firebase

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.bratavan.firebase.ApiRequest.ApiError
import java.io.StringReader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ApiRequest<T> constructor (
        method: Int,
        url: String,
        private val body: Any?,
        private val responseType: Class<T>,
        private val listener: Response.Listener<T>,
        private val errorListener: (ApiError) -> Unit,
        private val gson: Gson = Gson()
) : Request<T>(method, url, null) {

    override fun getHeaders(): MutableMap<String, String> = mutableMapOf("Accept" to "application/json", "Content-Type" to "application/json")
    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        try {
            // An unsupported charset or malformed JSON becomes a ParseError response instead of an
            // exception.
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))

            return Response.success(gson.fromJson(StringReader(json), responseType), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (je: JsonSyntaxException) {
            return Response.error(ParseError(je))
        }
    }

    override fun deliverError(error: VolleyError) {
        errorListener(ApiError(error))
    }

    override fun getBodyContentType(): String = "application/json"

    override fun getBody(): ByteArray? {
        body?.run {
            val stringWriter = StringWriter()
            // Serializes with the runtime class of body, so subclass fields are written. With no
            // body, getBody returns null.
            gson.toJson(body, this::class.java, gson.newJsonWriter(stringWriter))
            return stringWriter.toString().toByteArray()
        }
        return null
    }

    class ApiError(private val error: VolleyError) {

        var message: String? = null
        private var statusCode: Int? = null

        init {
            error.networkResponse?.apply {
                // Inside apply, statusCode names the NetworkResponse field, so this copies the
                // HTTP status. With no network response, both statusCode and message stay null.
                this@ApiError.statusCode = statusCode

                // A message is read only when the body is a JSON object, and then from its
                // top-level "message" field.
                if (headers["Content-Type"]?.contains("application/json", true) == true) {
                    val json = String(data, Charset.forName(HttpHeaderParser.parseCharset(headers)))
                    val element = JsonParser().parse(StringReader(json))
                    if(element is JsonObject) {
                        message = element.getAsJsonObject().get("message").asString
                    }
                }
            }

        }
    }
}
