/*
 * Holds one Volley queue for the whole process and a request type that turns JSON replies into
 * model objects with a shared Gson. A caller gets the queue from getInstance, builds a GsonRequest
 * with the target class and listeners, and adds it. Volley then calls parseNetworkResponse on a
 * worker thread, and deliverResponse hands the decoded object to the listener on the main thread.
 */
package mx.pririzo.televisa.api

import android.content.Context

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.nio.charset.Charset

/**
 * The app's one Volley queue. The setting backend.url (a Java system property) sends the
 * https://backend.example URLs to another server, such as the backend stand-in.
 */
class ApiClient private constructor(context: Context) {

    private val requestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    /** Parses the reply into clazz with Gson; params go as the form body of a POST. */
    class GsonRequest<T>(
        url: String,
        private val clazz: Class<T>,
        method: Int,
        private val params: MutableMap<String, String>?,
        private val listener: Response.Listener<T>,
        errorListener: Response.ErrorListener,
        shouldCache: Boolean
    ) : Request<T>(method, System.getProperty("backend.url")?.let { url.replaceFirst("https://backend.example", it) } ?: url, errorListener) {

        init {
            setShouldCache(shouldCache)
        }

        override fun getParams() = params

        // The body is decoded in the charset named by the Content-Type header. Malformed JSON
        // becomes a ParseError for the error listener rather than an exception.
        override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JsonParseException) {
            Response.error(ParseError(e))
        }

        override fun deliverResponse(response: T) {
            listener.onResponse(response)
        }
    }

    companion object {
        /**
         * Snake-case keys map onto camelCase properties: program_id fills programId, and starts_at
         * fills startsAt.
         */
        private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

        private var instance: ApiClient? = null

        @Synchronized
        fun getInstance(context: Context?) = instance ?: ApiClient(context!!).also { instance = it }
    }
}
