/*
 * Checks the relay rules of IceServers and IceConfig: a TURN relay counts only with a turn or
 * turns URL together with a non-blank username and credential, IceServers splits its URLs by
 * scheme, and describe never shows the credential.
 */
package com.belritec.poc.media

import com.belritec.poc.core.signalling.IceServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IceConfigTest {
    @Test
    fun relayNeedsUrlUsernameAndCredential() {
        val servers = IceServers(listOf("stun:s:3478", "turn:t:3478", "turns:t:5349"), "user", "secret")
        assertTrue(servers.hasTurn)
        assertEquals(listOf("stun:s:3478"), servers.stunUrls)
        assertEquals(listOf("turn:t:3478", "turns:t:5349"), servers.turnUrls)
        assertFalse(servers.describe().contains("secret"))
        assertFalse(servers.copy(credential = " ").hasTurn)
        assertFalse(IceServers(listOf("stun:s:3478"), "user", "secret").hasTurn)

        val config = IceConfig(turnUrls = servers.turnUrls, turnUsername = "user", turnCredential = "secret")
        assertTrue(config.hasTurn)
        assertFalse(config.describe().contains("secret"))
        // Forcing relay shows as RELAY-ONLY at the end of the description.
        assertTrue(config.copy(forceRelay = true).describe().endsWith("RELAY-ONLY"))
        assertFalse(config.copy(turnUsername = "").hasTurn)
        assertFalse(IceConfig(turnUsername = "user", turnCredential = "secret").hasTurn)
    }
}
