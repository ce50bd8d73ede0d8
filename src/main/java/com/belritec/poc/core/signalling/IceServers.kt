package com.belritec.poc.core.signalling

import kotlinx.serialization.Serializable

/**
 * ICE server configuration carried on the signalling channel.
 *
 * urls is required; username and credential are optional and default to
 * null when absent from the payload (e.g. STUN-only lists).
 */
@Serializable
data class IceServers(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
) {
    /**
     * Log-safe summary: reports the URL count and the lengths of username and
     * credential, never their values.
     */
    fun describe(): String =
        "urls=${urls.size} username=${if (!username.isNullOrBlank()) "${username.length} chars" else "absent"} " +
            "credential=${if (!credential.isNullOrBlank()) "${credential.length} chars" else "absent"}"

    /**
     * True when this list contains at least one `turn:` or `turns:` URL and
     * both username and credential are non-blank.
     */
    val hasTurn: Boolean
        get() = urls.any { it.startsWith("turn:") || it.startsWith("turns:") } &&
            !username.isNullOrBlank() && !credential.isNullOrBlank()

    /** URLs that are `stun:`. */
    val stunUrls: List<String>
        get() = urls.filter { it.startsWith("stun:") }

    /** URLs that are `turn:` or `turns:`. */
    val turnUrls: List<String>
        get() = urls.filter { it.startsWith("turn:") || it.startsWith("turns:") }
}
