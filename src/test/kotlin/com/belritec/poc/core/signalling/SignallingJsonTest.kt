/*
 * Encodes an IceCandidate through signallingJson and compares the result with the JSON object the
 * server expects, then decodes that object back.
 */
package com.belritec.poc.core.signalling

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire shape the signalling server reads: a "type" naming the message, beside its fields. */
@RunWith(RobolectricTestRunner::class)
class SignallingJsonTest {
    @Test
    fun anIceCandidateTravelsAsTypedJsonWithItsFieldNames() {
        val candidate = "candidate:1 1 udp 2122260223 192.0.2.1 5000 typ host"
        val message: SignallingMessage = IceCandidate("c1", "0", 0, candidate)
        // Encoded through the SignallingMessage serializer, which writes type ice_candidate beside
        // the message's fields.
        val wire = signallingJson.encodeToString(SignallingMessage.serializer(), message)

        val expected = buildJsonObject {
            put("type", "ice_candidate")
            put("callId", "c1")
            put("sdpMid", "0")
            put("sdpMLineIndex", 0)
            put("candidate", candidate)
        }
        // Parsed elements are compared, so key order and whitespace in the wire text don't matter.
        assertEquals(expected, Json.parseToJsonElement(wire))
        // Decoding the expected object gives an equal message, so the mapping holds in both
        // directions.
        assertEquals(message, signallingJson.decodeFromString(SignallingMessage.serializer(), expected.toString()))
    }
}
