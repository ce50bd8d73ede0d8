package com.belritec.poc.media

/** How the call leg reached the user, as the outcome of ICE. */
enum class IceRoute {
    /** A host candidate pair: direct reachability, no server in the path. */
    HOST,

    /** A server- or peer-reflexive pair, found with STUN help. */
    SERVER_REFLEXIVE,

    /** A relay pair: media is flowing through TURN. */
    RELAY,

    /** Not yet resolved, or the candidate type wasn't recognised. */
    UNKNOWN;

    /**
     * Only a relay pair counts; UNKNOWN is never treated as relayed.
     */
    val isRelayed: Boolean get() = this == RELAY

    companion object {
        /**
         * Matching is case-insensitive; null or any unlisted type, including the empty string,
         * maps to UNKNOWN.
         */
        fun of(candidateType: String?): IceRoute = when (candidateType?.lowercase()) {
            "host" -> HOST
            "srflx", "prflx" -> SERVER_REFLEXIVE
            "relay" -> RELAY
            else -> UNKNOWN
        }
    }
}
