/*
 * Gson model of the logged-in user, where auth_token becomes authToken, which the login flow puts
 * into the accounts request header.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class User {
    var id: Int = 0
    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("auth_token")
    var authToken: String? = null

}
