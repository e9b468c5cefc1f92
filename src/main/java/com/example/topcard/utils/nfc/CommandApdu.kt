package com.example.topcard.utils.nfc

/**
 * An APDU command: CLA INS P1 P2, then LC when it is not 0, the data bytes, and LE when it is not 0.
 */
class CommandApdu(
    private val cla: Int,
    private val ins: Int,
    private val p1: Int,
    private val p2: Int,
    private val lc: Int,
    private val le: Int
) {
    private var data = ByteArray(0)

    /**
     * Takes hex bytes separated by spaces, such as "37 17 41 AF"; null or "" is no data.
     */
    fun setData(hex: String?) {
        data = hex.orEmpty().split(" ").filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()
    }

    fun toBytes(): ByteArray {
        val header = listOf(cla, ins, p1, p2).map { it.toByte() }.toByteArray()
        val lcByte = if (lc != 0) byteArrayOf(lc.toByte()) else ByteArray(0)
        val leByte = if (le != 0) byteArrayOf(le.toByte()) else ByteArray(0)
        return header + lcByte + data + leByte
    }
}
