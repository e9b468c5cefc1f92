/*
 * Response fields for Gson; DataLen is the only Int, which DataHelper fills by parsing a string.
 */
package com.example.topcard.model

import com.google.gson.annotations.SerializedName

data class ResponseJson(
    @SerializedName("SW1")    var SW1     : String? = null,
    @SerializedName("SW2")     var SW2     : String? = null,
    @SerializedName("DataLen") var DataLen : Int?    = null,
    @SerializedName("Data")    var Data    : String? = null
)
