/*
 * Gson model whose JSON data array becomes ticketTypeList.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class TicketTypeList {
    @SerializedName("data")
    var ticketTypeList: List<TicketType>? = null
}
