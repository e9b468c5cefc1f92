/*
 * Turns model objects into JSON with Gson and copies single string values into named properties of
 * SCImage, RequestJson and ResponseJson. Each sort method changes the object passed in and returns
 * that same instance. A caller can therefore fill a model one field at a time by passing the
 * result into the next call. A name or index that no branch matches leaves the object unchanged
 * and still returns it.
 */
package com.example.topcard.model

import com.google.gson.Gson

object DataHelper {

    /**
     * Builds a new Gson on each call with default settings, so keys come from the SerializedName
     * annotations and null properties are left out of the output.
     */
    fun toJson(data: Any): String {
        val gson = Gson()
        return gson.toJson(data)
    }

    /**
     * Matches imageName exactly and case-sensitively against eighteen property names; for example
     * "Contract3" writes scImageItem to scImage.Contract3, while "contract3" matches nothing and
     * falls through to the final return.
     */
    fun sortReadDataToProperties(imageName: String, scImageItem: String, scImage: SCImage): SCImage {
        when (imageName) {
            "ContractList" -> {
                scImage.ContractList = scImageItem
                return scImage
            }
            "SpecialEvent1" -> {
                scImage.SpecialEvent1 = scImageItem
                return scImage
            }
            "SpecialEvent2" -> {
                scImage.SpecialEvent2 = scImageItem
                return scImage
            }
            "SpecialEvent3" -> {
                scImage.SpecialEvent3 = scImageItem
                return scImage
            }
            "SpecialEvent4" -> {
                scImage.SpecialEvent4 = scImageItem
                return scImage
            }
            "Counters" -> {
                scImage.Counters = scImageItem
                return scImage
            }
            "Environment" -> {
                scImage.Environment = scImageItem
                return scImage
            }
            "Contract1" -> {
                scImage.Contract1 = scImageItem
                return scImage
            }
            "Contract2" -> {
                scImage.Contract2 = scImageItem
                return scImage
            }
            "Contract3" -> {
                scImage.Contract3 = scImageItem
                return scImage
            }
            "Contract4" -> {
                scImage.Contract4 = scImageItem
                return scImage
            }
            "Contract5" -> {
                scImage.Contract5 = scImageItem
                return scImage
            }
            "Contract6" -> {
                scImage.Contract6 = scImageItem
                return scImage
            }
            "Contract7" -> {
                scImage.Contract7 = scImageItem
                return scImage
            }
            "Contract8" -> {
                scImage.Contract8 = scImageItem
                return scImage
            }
            "Event1" -> {
                scImage.Event1 = scImageItem
                return scImage
            }
            "Event2" -> {
                scImage.Event2 = scImageItem
                return scImage
            }
            "Event3" -> {
                scImage.Event3 = scImageItem
                return scImage
            }
        }

        // Reached only when imageName matched none of the branches.
        return scImage
    }

    /**
     * Maps a position to a field: 0 to SW1, 1 to SW2, 2 to DataLen, 3 to Data; any other index,
     * including a negative one, changes nothing.
     */
    fun sortWriteDataToResponseProperties(commandIndex: Int, commandItem: String, responseJson: ResponseJson): ResponseJson {
        when (commandIndex) {

            0 -> {
                responseJson.SW1 = commandItem
                return responseJson
            }

            1 -> {
                responseJson.SW2 = commandItem
            }
            2 -> {
                // Parsed as a decimal Int, so "10" stores 10, while a value such as "0A" throws
                // NumberFormatException out of this method.
                responseJson.DataLen = commandItem.toInt()
            }
            3 -> {
                responseJson.Data = commandItem
            }
        }

        return responseJson
    }

    /**
     * Matches the seven field names exactly; any other name returns requestJson unchanged.
     */
    fun sortWriteDataToRequestProperties(fieldName: String, fieldValue: String, requestJson: RequestJson): RequestJson {
        when (fieldName) {
            "LC" -> {
                requestJson.LC = fieldValue
                return requestJson
            }
            "LE" -> {
                requestJson.LE = fieldValue
                return requestJson
            }
            "P1" -> {
                requestJson.P1 = fieldValue
                return requestJson
            }
            "P2" -> {
                requestJson.P2 = fieldValue
                return requestJson
            }
            "CLA" -> {
                requestJson.CLA = fieldValue
                return requestJson
            }
            "INS" -> {
                requestJson.INS = fieldValue
                return requestJson
            }
            "Data" -> {
                requestJson.Data = fieldValue
                return requestJson
            }
        }

        return requestJson
    }

}
