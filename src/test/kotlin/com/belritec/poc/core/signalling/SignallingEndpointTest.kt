/*
 * Tests SignallingEndpoint.parse on the text typed into the signalling server entry. ws and wss
 * URLs with or without a port are accepted and trimmed. Anything else throws
 * IllegalArgumentException with a message.
 */
package com.belritec.poc.core.signalling

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the "Signalling server" entry accepts and refuses. */
@RunWith(RobolectricTestRunner::class)
class SignallingEndpointTest {
    @Test
    fun parseAcceptsWsAndWssWithAnOptionalPortAndRefusesTheRest() {
        for (url in listOf("ws://10.0.2.2:8080", "wss://calls.example.com", "ws://h.example", "wss://h.example:443")) {
            // Surrounding spaces are trimmed, and url comes back exactly as entered.
            assertEquals(url, SignallingEndpoint.parse(" $url ").url)
        }
        // Refused are empty text, an http scheme, a missing host, a port with no host, and a path
        // after the port.
        for (entry in listOf("", "http://calls.example.com:8080", "ws://", "wss://:8080", "ws://h.example:8080/path")) {
            try {
                SignallingEndpoint.parse(entry)
                fail("accepted \"$entry\"")
            } catch (e: IllegalArgumentException) {
                // Refused, with the reason the entry shows.
                assertTrue(!e.message.isNullOrBlank())
            }
        }
    }
}
