/*
 * Request fields kept as strings, serialized by Gson under matching keys;
 * DataHelper.sortWriteDataToRequestProperties fills them by name, and any left unset stay null.
 */
package com.example.topcard.model

import com.google.gson.annotations.SerializedName

data class RequestJson(
    @SerializedName("CLA") var CLA  : String? = null,
    @SerializedName("INS") var INS  : String? = null,
    @SerializedName("P1")  var P1   : String? = null,
    @SerializedName("P2")  var P2   : String? = null,
    @SerializedName("LC")  var LC   : String? = null,
    @SerializedName("LE")  var LE   : String? = null,
    @SerializedName("Data") var Data : String? = null
)
