package com.example.topcard.viewmodel

import androidx.lifecycle.ViewModel
import com.example.topcard.utils.nfc.NfcManager

/**
 * The command LiveData are the NFC manager's own, so commands posted here are the ones it sends
 * when a tag arrives.
 */
class MainViewModel : ViewModel() {
    val nfcManager = NfcManager()
    val apduReadCommands = nfcManager.apduReadCommands
    val apduWriteCommands = nfcManager.apduWriteCommands
}
