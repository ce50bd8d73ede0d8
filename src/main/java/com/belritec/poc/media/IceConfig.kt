/*
 * Holds ICE server lists, optional TURN credentials and a relay-only flag, with a summary string.
 */
package com.belritec.poc.media

/** Internal config for the ICE servers and the forceRelay switch. */
data class IceConfig(
    val stunUrls: List<String> = listOf("stun:stun.cloudflare.com:3478", "stun:stun.l.google.com:19302"),
    val turnUrls: List<String> = emptyList(),
    val turnUsername: String? = null,
    val turnCredential: String? = null,
    val forceRelay: Boolean = false
) {
    /**
     * Needs at least one TURN URL plus a non-blank username and credential.
     */
    val hasTurn: Boolean get() = turnUrls.isNotEmpty() && !turnUsername.isNullOrBlank() && !turnCredential.isNullOrBlank()

    /**
     * Defaults give "stun=2 turn=0 credential=absent"; the credential itself is never printed.
     */
    fun describe(): String = "stun=${stunUrls.size} turn=${turnUrls.size} credential=${if (turnCredential.isNullOrBlank()) "absent" else "present"}" +
        if (forceRelay) " RELAY-ONLY" else ""
}
