/*
 * Holds the JSON field names of an APDU command and a sample "load-contract" message. The sample
 * has the shape that PostMessage's load-contract branch parses: an action field plus a data array
 * of four command objects. Each object gives CLA, INS, P1, P2, LC and LE as two-digit hex strings
 * and Data as space-separated hex byte pairs or an empty string. Gson maps each object onto
 * RequestJson, and NfcManager's write path later parses each header field with toInt(16).
 */
package com.example.topcard.utils

object Constants {
    /**
     * These values equal the keys that PostMessage reads from each Request object.
     */
    const val CLA: String = "CLA"
    const val INS: String = "INS"
    const val P1: String = "P1"
    const val P2: String = "P2"
    const val LC: String = "LC"
    const val Data: String = "Data"

    /**
     * In each command LC matches the number of Data bytes: "04" with four bytes in the first, "00"
     * with empty Data in the second, and "1D" (29) with 29 bytes in the third and fourth.
     */
    val writeJsonExample: String = "{\"action\":\"load-contract\",\"data\":[{\n" +
            "                \"CLA\": \"94\",\n" +
            "                \"INS\": \"8A\",\n" +
            "                \"P1\": \"81\",\n" +
            "                \"P2\": \"00\",\n" +
            "                \"LC\": \"04\",\n" +
            "                \"LE\": \"07\",\n" +
            "                \"Data\": \"37 17 41 AF\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"CLA\": \"00\",\n" +
            "                \"INS\": \"C0\",\n" +
            "                \"P1\": \"00\",\n" +
            "                \"P2\": \"00\",\n" +
            "                \"LC\": \"00\",\n" +
            "                \"LE\": \"05\",\n" +
            "                \"Data\": \"\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"CLA\": \"94\",\n" +
            "                \"INS\": \"DC\",\n" +
            "                \"P1\": \"01\",\n" +
            "                \"P2\": \"3C\",\n" +
            "                \"LC\": \"1D\",\n" +
            "                \"LE\": \"00\",\n" +
            "                \"Data\": \"06 EC 02 00 F1 20 46 97 78 A8 19 70 12 23 00 04 00 00 07 B0 2F 18 53 80 00 00 4A 55 D0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"CLA\": \"94\",\n" +
            "                \"INS\": \"E2\",\n" +
            "                \"P1\": \"00\",\n" +
            "                \"P2\": \"40\",\n" +
            "                \"LC\": \"1D\",\n" +
            "                \"LE\": \"00\",\n" +
            "                \"Data\": \"01 C1 FC B7 F8 7C 41 6F F0 F8 84 EE EE EE E2 20 7B 61 F4 80 00 00 00 00 00 00 00 00 00\"\n" +
            "            }]}\n"


}
