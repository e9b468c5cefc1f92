/*
 * Checks DataHelper's sorters, which copy a named or positioned value into a model object. A name
 * set only when it matches exactly, and response positions 0 to 3 fill SW1, SW2, DataLen and Data.
 */
package com.example.topcard

import com.example.topcard.model.DataHelper
import com.example.topcard.model.RequestJson
import com.example.topcard.model.ResponseJson
import com.example.topcard.model.SCImage
import org.junit.Assert.assertEquals
import org.junit.Test

class DataHelperTest {

    @Test
    fun imageNamesMatchExactly() {
        // The returned image is the object the next call fills in place.
        val image = DataHelper.sortReadDataToProperties("Contract3", "0a", SCImage())
        // The lowercase name sets nothing, so the image still equals a model holding only
        // Contract3.
        DataHelper.sortReadDataToProperties("contract4", "0b", image)
        assertEquals(SCImage(Contract3 = "0a"), image)

        val request = DataHelper.sortWriteDataToRequestProperties("LE", "07", RequestJson())
        // Lowercase "cla" leaves the request unchanged, as the assert below shows.
        DataHelper.sortWriteDataToRequestProperties("cla", "94", request)
        assertEquals(RequestJson(LE = "07"), request)
    }

    @Test
    fun responsePositionsAreSw1Sw2DataLenAndData() {
        val response = ResponseJson()
        // Positions run from 0 to 4. Position 2's "2" becomes the Int DataLen 2, and the item at
        // position 4, "ff", is ignored.
        listOf("90", "00", "2", "1234", "ff").forEachIndexed { position, item ->
            DataHelper.sortWriteDataToResponseProperties(position, item, response)
        }
        assertEquals(ResponseJson("90", "00", 2, "1234"), response)
    }
}
