/*
 * Pairs a request with its response under Gson keys Request and Response.
 */
package com.example.topcard.model

import com.google.gson.annotations.SerializedName

data class DataWriteItem(
    @SerializedName("Request") var RequestJson : RequestJson? = RequestJson(),
    @SerializedName("Response") var ResponseJson : ResponseJson? = ResponseJson()
)
