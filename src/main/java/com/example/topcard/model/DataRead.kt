/*
 * Gson model pairing an SCNumber string with a pre-created SCImage.
 */
package com.example.topcard.model

import com.google.gson.annotations.SerializedName

data class DataRead(
    @SerializedName("SCNumber") var SCNumber: String? = null,
    @SerializedName("SCImage") var SCImage: SCImage? = SCImage()
)
