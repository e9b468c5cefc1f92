/*
 * Holds a pair of mutable strings: a status and its value.
 */
package com.example.topcard.utils.nfc

class ResultStatus(
    var status: String = "",
    var value: String = ""
)
