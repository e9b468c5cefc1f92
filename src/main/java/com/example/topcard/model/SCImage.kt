/*
 * Holds one record read by Gson, where each nullable String property is filled from the JSON key
 * of the same name and stays null when that key is missing.
 */
package com.example.topcard.model

import com.google.gson.annotations.SerializedName

data class SCImage(

    @SerializedName("Environment")
    var Environment : String? = null,



    @SerializedName("Contract1")
    var Contract1 : String? = null,

    @SerializedName("Contract2")
    var Contract2 : String? = null,

    @SerializedName("Contract3")
    var Contract3 : String? = null,

    @SerializedName("Contract4")
    var Contract4 : String? = null,

    @SerializedName("Contract5")
    var Contract5 : String? = null,

    @SerializedName("Contract6")
    var Contract6 : String? = null,

    @SerializedName("Contract7")
    var Contract7 : String? = null,

    @SerializedName("Contract8")
    var Contract8 : String? = null,



    @SerializedName("Event1")
    var Event1 : String? = null,

    @SerializedName("Event2")
    var Event2 : String? = null,

    @SerializedName("Event3")
    var Event3 : String? = null,



    @SerializedName("SpecialEvent1")
    var SpecialEvent1 : String? = null,

    @SerializedName("SpecialEvent2")
    var SpecialEvent2 : String? = null,

    @SerializedName("SpecialEvent3")
    var SpecialEvent3 : String? = null,

    @SerializedName("SpecialEvent4")
    var SpecialEvent4 : String? = null,



    @SerializedName("ContractList")
    var ContractList : String? = null,

    @SerializedName("Counters")
    var Counters : String? = null

)
