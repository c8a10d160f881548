/*
 * Declares the Retrofit endpoints for email login, password reset, the sales account, events,
 * paged ticket types and bookings, and a single booking's update and lookup. Each method returns a
 * Retrofit Call, which the caller must execute or enqueue. Every method sends the app version
 * header and the fixed JSON and platform headers. All methods except login and password reset also
 * forward a caller-built Authorization string unchanged.
 */
package com.jaltetix.app.entry.network

import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.model.Booking
import com.jaltetix.app.entry.model.Bookings
import com.jaltetix.app.entry.model.Events
import com.jaltetix.app.entry.model.FailedBooking
import com.jaltetix.app.entry.model.TicketTypeList
import com.jaltetix.app.entry.model.User
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RestAPI {

    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @POST("/api/v2/app/user/authenticate/with-email")
    fun getLogin(@Header("FIXR-App-Version") appVersion: String, @Body body: HashMap<String, String>): Call<User>

    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @POST("/api/v2/app/user/reset-password")
    fun forgetPassword(@Header("FIXR-App-Version") appVersion: String, @Body body: HashMap<String, String>): Call<JsonObject>

    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @GET("/api/v2/app/sales_account")
    fun getSaleAccount(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String): Call<Accounts>

    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @GET("/api/v2/entry-manager/event")
    fun getEvents(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String, @Query("sales_account") accountId: Int): Call<Events>

    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @GET("/api/v2/entry-manager/event/{id}/ticket_types")
    fun getTicketType(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String, @Path("id") eventId: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<TicketTypeList>

    /**
     * Setting Accept-Encoding here stops OkHttp from decompressing transparently, so
     * RestErrorHandler must decode brotli and gzip bodies itself.
     */
    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android", "Accept-Encoding: br;q=1.0, gzip;q=0.8, identity;q=0.1")
    @GET("/api/v2/entry-manager/event/{id}/bookings")
    fun getBookings(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String, @Path("id") eventId: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<Bookings>

    /**
     * The map body is serialized to JSON by the Gson converter set up in RestClient.
     */
    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @POST("/api/v2/entry-manager/event/{id}/bookings/{booking}")
    fun updateBookings(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String, @Path("id") eventId: Int, @Path("booking") bookingId: String, @Body body: HashMap<String, Any?>): Call<Booking>

    /**
     * This uses the same path as updateBookings but with GET, and the reply is parsed as
     * FailedBooking.
     */
    @Headers("Content-Type: application/json", "FIXR-Platform: entry_android")
    @GET("/api/v2/entry-manager/event/{id}/bookings/{booking}")
    fun getBooking(@Header("FIXR-App-Version") appVersion: String, @Header("Authorization") authorization: String, @Path("id") eventId: Int, @Path("booking") bookingId: String): Call<FailedBooking>

}
