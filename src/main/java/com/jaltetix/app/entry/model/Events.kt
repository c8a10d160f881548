/*
 * Gson model whose JSON data array becomes the list of events.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class Events {

    @SerializedName("data")
    var results: List<Event>? = null

}
