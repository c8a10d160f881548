/*
 * Builds the RestAPI implementation. Gson is configured with a fixed date format, and OkHttp has a
 * 30-second read timeout and the RestErrorHandler interceptor. Each call to getRestClient builds a
 * new client and adapter.
 */
package com.jaltetix.app.entry.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RestClient {
    private var restClient: RestAPI? = null
    private var currentUrl = "https://api.fixr-app.com/api/v2/app/"

    fun getRestClient(): RestAPI {
        // The Z is quoted, so it is matched as a literal letter rather than as a zone, and
        // timestamps are read in the JVM's default zone.
        val gson = GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
            .create()

        val httpClient = OkHttpClient.Builder()
        httpClient.readTimeout(30, TimeUnit.SECONDS)
        httpClient.addInterceptor(RestErrorHandler())

        val restAdapter = Retrofit.Builder().apply {
            // The entry.api.url system property overrides the default base URL. The endpoint paths
            // start with a slash, so they resolve from the host root and drop the base URL's path.
            baseUrl(System.getProperty("entry.api.url", currentUrl))
            addConverterFactory(GsonConverterFactory.create(gson))
            client(httpClient.build())
        }.build()
        restClient = restAdapter.create(RestAPI::class.java)
        return restClient as RestAPI
    }
}
