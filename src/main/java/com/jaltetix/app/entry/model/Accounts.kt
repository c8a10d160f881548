/*
 * Gson model for the sales accounts response, whose JSON data array becomes saleAccountList.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class Accounts {
    @SerializedName("data")
    var saleAccountList: List<SaleAccount>? = null
}
