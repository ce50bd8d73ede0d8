package com.belritec.poc.core.signalling

import java.net.URI

/** Where the signalling server listens: a ws:// or wss:// URL with a host and an optional port. */
data class SignallingEndpoint(val url: String = DEFAULT_URL) {

    fun displayUrl(): String = url

    companion object {
        const val DEFAULT_URL = "wss://calls.example.com"

        /**
         * Reads what was typed into the "Signalling server" entry.
         *
         * @throws IllegalArgumentException saying why the entry is refused.
         */
        fun parse(text: String): SignallingEndpoint {
            val entry = text.trim().removeSuffix("/")
            val uri = runCatching { URI(entry) }.getOrNull()
            require(uri != null && (uri.scheme == "ws" || uri.scheme == "wss")) { "Use ws:// or wss:// followed by a host" }
            require(!uri.host.isNullOrEmpty()) { "The address has no host" }
            require(uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null) {
                "Only a host and an optional port are allowed"
            }
            require(uri.port == -1 || uri.port in 1..65535) { "The port must be 1 to 65535" }
            return SignallingEndpoint(entry)
        }
    }
}
