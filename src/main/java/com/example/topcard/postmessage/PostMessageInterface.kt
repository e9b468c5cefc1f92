/*
 * Callbacks that PostMessage invokes, one for each web action it recognises.
 */
package com.example.topcard.postmessage

import com.example.topcard.model.RequestJson

interface PostMessageInterface {
    fun cardRead(data: MutableMap<String, Array<Int?>>)
    fun closeSession()
    fun returnToRegister()
    fun loadContract(data: Array<RequestJson?>)
}
