/*
 * A Retrofit Callback that carries the id of the booking it handles.
 */
package com.jaltetix.app.entry.network

import retrofit2.Callback

abstract class RestCallback<T>(val bookingId: String) : Callback<T>
