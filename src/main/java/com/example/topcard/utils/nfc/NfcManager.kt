/*
 * Exchanges APDU commands with an IsoDep tag and posts the results to a WebView page through
 * JavaScript. Commands arrive through the two LiveData fields, and manageIsoRequest connects, runs
 * either the read or the write path, and always closes the tag. The read path sends each named
 * command, folds the hex responses into an SCImage through DataHelper, adds the tag id, strips a
 * trailing "9000" from each image value and calls GetActionFromApp with 'card-info'. The write
 * path sends each RequestJson, splits each response into status bytes, length and data, and posts
 * the request and response pairs as 'cmnds-results'.
 */
package com.example.topcard.utils.nfc

import android.content.Context
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.example.topcard.model.DataHelper
import com.example.topcard.model.DataRead
import com.example.topcard.model.DataWriteItem
import com.example.topcard.model.RequestJson
import com.example.topcard.model.ResponseJson
import com.example.topcard.model.SCImage
import java.io.IOException
import org.json.JSONObject

class NfcManager {
    /**
     * Must be set through setWebview before any request, because both paths end by calling
     * evaluateJavascript on it.
     */
    private lateinit var webView:WebView
    /**
     * If this holds no value, the read path sends no commands but still posts the tag id.
     */
    val apduReadCommands = MutableLiveData<Map<String, Array<Int?>>>()
    /**
     * Must hold a value before a write request, because writeRequest reads it with !!.
     */
    val apduWriteCommands = MutableLiveData<Array<RequestJson?>>()

    fun setWebview(webView: WebView) {
        this.webView = webView
    }

    /** Returns true when the read or write went through. */
    fun manageIsoRequest(context: Context, isoDep: IsoDep, isWriteRequest: Boolean): Boolean {
        // TagLostException is a subclass of IOException, so its catch has to come before the
        // IOException catch or the toast would never show. Every caught failure falls through to
        // return false.
        try {
            isoDep.connect()
            if (!isWriteRequest) {
                readRequest(isoDep)
            } else {
                writeRequest(isoDep)
            }
            return true
        } catch (tagLost: TagLostException) {
            Toast.makeText(context, "rav kav was taken too soon", Toast.LENGTH_LONG).show()
            tagLost.printStackTrace()
        } catch (formatException: NumberFormatException) {
            formatException.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            Log.d("manageIsoRequest", "finished")
            // Runs on success and on failure, so the tag is never left connected.
            isoDep.close()
        }
        return false
    }
    
    private fun readRequest(isoDep: IsoDep) {
        //prepare the data object for sending to the site
        val dataToSend = DataRead()
        var scImage = SCImage()
        // When the map comes from PostMessage's mutableMapOf, which keeps insertion order, the
        // commands run in the order the page listed them.
        apduReadCommands.value?.let { streamsByName ->
            for (stream in streamsByName) {
                Log.d("readRequest", "${stream.key} : ${stream.value}")

                // PostMessage always fills all six slots, the last one with the Data value or 0,
                // so the !! operators hold for maps built there.
                val commandApdu = CommandApdu(stream.value[0]!!, stream.value[1]!!, stream.value[2]!!, stream.value[3]!!, stream.value[4]!!, stream.value[5]!!)
                val commandsBytes = commandApdu.toBytes()

                //send the command to the rav kav
                val responseData = isoDep.transceive(commandsBytes)

                val streamName = stream.key
                val scImageItem = toHexString(responseData)
                // DataHelper returns the updated image, which is passed back in for the next
                // stream.
                scImage = DataHelper.sortReadDataToProperties(streamName, scImageItem, scImage)
            }
        }

        //put the tag id, padded with '00000000', inside the dataToSend object
        val id = isoDep.tag.id
        // The id is lowercase hex, so the id bytes 0x1A 0x2B give "000000001a2b".
        dataToSend.SCNumber = "00000000" + toHexString(id)

        //attach the parsed image to the object
        dataToSend.SCImage = scImage

        Log.d("sendDataToWeb", "start")
        //convert the object into json
        val stringJson = DataHelper.toJson(dataToSend)

        val dataStringToJs = trim9000(stringJson)

        //send the json to the site


        Log.d("sendDataToWeb", dataStringToJs)
        // The JSON is inserted as a raw object literal, not as a quoted string.
        webView.evaluateJavascript("javascript:(GetActionFromApp('card-info', $dataStringToJs))",
            null)
    }

    private fun writeRequest(isoDep: IsoDep) {
        Log.d("writeRequest", "start")

        val commandsArray = apduWriteCommands.value!!
        val dataWriteItemArray: Array<DataWriteItem?> = arrayOfNulls(commandsArray.size)

        for (i in commandsArray.indices) {
            // Each header field is parsed as hex, so "C0" becomes 192; Data goes to setData
            // unparsed.
            val cla = commandsArray[i]?.CLA!!.toInt(16)
            val ins = commandsArray[i]?.INS!!.toInt(16)
            val p1 = commandsArray[i]?.P1!!.toInt(16)
            val p2 = commandsArray[i]?.P2!!.toInt(16)
            val lc = commandsArray[i]?.LC!!.toInt(16)
            val le = commandsArray[i]?.LE!!.toInt(16)

            val commandApdu = CommandApdu(cla, ins, p1, p2, lc, le)
            commandApdu.setData(commandsArray[i]?.Data)
            val commandsBytes = commandApdu.toBytes()
            Log.d("writeRequest", "commandsBytes: ${toHexString(commandsBytes)}")
            //send the request to the card
            val responseData = isoDep.transceive(commandsBytes)
            Log.d("writeRequest", "responseData: ${toHexString(responseData)}")
            //write the response into our dataToSend object
            //SW1 and SW2 are the last two bytes, the data comes before them
            val dataLen = responseData.size - 2
            val responseJson = ResponseJson()
            // Positions 0 to 3 carry SW1, SW2, the data length in decimal and the data in hex;
            // DataHelper decides which ResponseJson property each position fills.
            listOf(
                toHexString(responseData.copyOfRange(dataLen, dataLen + 1)),
                toHexString(responseData.copyOfRange(dataLen + 1, dataLen + 2)),
                dataLen.toString(),
                toHexString(responseData.copyOf(dataLen))
            ).forEachIndexed { position, item ->
                DataHelper.sortWriteDataToResponseProperties(position, item, responseJson)
            }
            // Keeps the original request next to its response, so the page gets both.
            dataWriteItemArray[i] = DataWriteItem(commandsArray[i], responseJson)

        }

        val stringJson = DataHelper.toJson(dataWriteItemArray)

        Log.d("sendDataToWeb", stringJson)
        webView.evaluateJavascript("javascript:(GetActionFromApp('cmnds-results', $stringJson))",
            null)
    }

    private fun toHexString(bytes: ByteArray): String {
        // For a Byte, %02x adds 256 to a negative value, so -112 prints as "90" rather than a
        // sign-extended form.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Removes at most one trailing "9000" from each SCImage value, so "0a1b9000" becomes "0a1b".
     * Non-string values are turned into strings first.
     */
    private fun trim9000(dataString: String): String {
        val initialJson: JSONObject = JSONObject(dataString)

        val jsonToEdit: JSONObject = initialJson.getJSONObject("SCImage")

        val iter: Iterator<String> = jsonToEdit.keys()
        while (iter.hasNext()) {
            val key: String = iter.next()
            var value: String = jsonToEdit.get(key).toString()
            // cut the "9000" status word from its end
            value = value.removeSuffix("9000")

            jsonToEdit.put(key, value)
            Log.d("json key iteration", "$key: $value")
        }

        initialJson.put("SCImage", jsonToEdit)
        Log.d("Final JSON: ", initialJson.toString())

        return initialJson.toString()
    }
}
