/*
 * Checks the bytes CommandApdu produces: the header always comes first, LC and LE appear only when
 * non-zero, and the data sits between them.
 */
package com.example.topcard

import com.example.topcard.utils.nfc.CommandApdu
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class CommandApduTest {

    private fun bytes(cla: Int, ins: Int, p1: Int, p2: Int, lc: Int, le: Int, data: String?) =
        CommandApdu(cla, ins, p1, p2, lc, le).apply { setData(data) }.toBytes()

    /**
     * Unlike setData, this does not drop empty tokens, so an empty string here would throw.
     */
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun lcAndLeAreLeftOutWhenZero() {
        // Both lengths are non-zero, giving 4 header bytes, then LC 04, 4 data bytes and LE 07,
        // which makes 10 bytes.
        assertArrayEquals(hex("94 8A 81 00 04 37 17 41 AF 07"), bytes(0x94, 0x8A, 0x81, 0x00, 0x04, 0x07, "37 17 41 AF"))
        // LC is 0 and is dropped, and "" adds no data, which leaves 5 bytes.
        assertArrayEquals(hex("00 C0 00 00 05"), bytes(0x00, 0xC0, 0x00, 0x00, 0x00, 0x05, ""))
        // LE is 0 and is dropped, and null data adds nothing.
        assertArrayEquals(hex("94 B2 01 3C 1D"), bytes(0x94, 0xB2, 0x01, 0x3C, 0x1D, 0x00, null))
    }
}
