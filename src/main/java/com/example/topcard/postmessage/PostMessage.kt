/*
 * Receives JSON messages from a web page's JavaScript, parses them on an IO coroutine and forwards
 * the result to the registered PostMessageInterface listener. The "action" field picks the branch:
 * "read-card" builds a map from each item's ImageBinFName to six integers parsed as hex from its
 * Request object, "load-contract" turns each item into a RequestJson with Gson, and
 * "close-session" and "return-to-register" call the listener straight away. setListener must be
 * called first, because with no listener every message is parsed and then dropped. JSON and number
 * errors are logged and swallowed, and an unknown action does nothing.
 */
package com.example.topcard.postmessage

import android.util.Log
import android.webkit.JavascriptInterface
import com.example.topcard.model.RequestJson
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PostMessage {
    /**
     * Only the entry and finish logs use this tag; the other logs use the literal "postMessage".
     */
    private val TAG = PostMessage::class.java.simpleName

    /**
     * Stays null until setListener is called, and the ?. calls below then skip every callback.
     */
    private var listener: PostMessageInterface? = null

    fun setListener(listener: PostMessageInterface?) {
        this.listener = listener
    }

    /**
     * Runs on a WebView background thread when the page calls it through the JavaScript bridge,
     * and returns at once because the work is launched separately.
     */
    @JavascriptInterface
    fun postMessage(data: String) {
        // Each message gets its own uncancelled scope, so two messages can be handled at the same
        // time and finish in either order, and listener callbacks run on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            Log.i(TAG, "Data from postMessage is: $data ")

            try {
                val jsonObject = JSONObject(data)
                // A missing "action" key throws JSONException, which is caught and logged below.
                when (jsonObject.getString("action")) {
                    "read-card" -> {
                        Log.i("postMessage", jsonObject.getString("data"))
                        val jsonArray = jsonObject.getJSONArray("data")
                        // If two items share an ImageBinFName, the later item replaces the earlier
                        // one.
                        val commandsMap = mutableMapOf<String, Array<Int?>>()

                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.get(i) as JSONObject
                            Log.i("postMessage", "item: $item")
                            val key = item.get("ImageBinFName") as String
                            Log.i("postMessage", "imageName: $key")
                            val request = item.getJSONObject("Request")
                            Log.i("postMessage", "request: $request")
                            // Each field is one hex number, so "94" becomes 148. An empty Data
                            // becomes 0, and spaced bytes such as "37 17" throw
                            // NumberFormatException, which is logged.
                            val commandElement = arrayOf<Int?>(
                                request.getString("CLA").toInt(16),
                                request.getString("INS").toInt(16),
                                request.getString("P1").toInt(16),
                                request.getString("P2").toInt(16),
                                request.getString("LC").toInt(16),
                                if (request.getString("Data") == "")
                                    0
                                else
                                    request.getString("Data").toInt(16)
                            )
                            commandsMap[key] = commandElement
                        }
                        listener?.cardRead(commandsMap)
                    }
                    "close-session" -> {
                        listener?.closeSession()
                    }
                    "return-to-register" -> {
                        listener?.returnToRegister()
                    }
                    "load-contract" -> {
                        Log.i("postMessage", jsonObject.getString("data"))
                        val jsonArray = jsonObject.getJSONArray("data")
                        // Sized to the item count, so slot i holds item i.
                        val commandsRequest = arrayOfNulls<RequestJson>(jsonArray.length())
                        var requestJson: RequestJson? = null

                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.get(i) as JSONObject
                            Log.i("postMessage", "item: $item")
                            val gson = Gson()
                            requestJson = gson.fromJson(item.toString(), RequestJson::class.java)
                            Log.i("postMessage", "requestJson: $requestJson")
                            commandsRequest[i] = requestJson
                        }
                        // requestJson holds the last parsed item, so an empty data array throws
                        // here and loadContract is never called.
                        if (requestJson == null) {
                            throw JSONException("requestJson is null")
                        }
                        listener?.loadContract(commandsRequest)
                    }
                }
                // Reached after every action, including unknown ones.
                Log.i(TAG, "finish when loop")
            } catch (e: JSONException) {
                Log.e("postMessage", "exception $e")
            } catch (e: NumberFormatException) {
                Log.e("postMessage", "exception $e")
            }
        }
    }
}
