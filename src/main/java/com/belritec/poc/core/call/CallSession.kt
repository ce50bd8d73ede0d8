package com.belritec.poc.core.call

/** One call: its id on the wire, the other party's identity, and who placed it. */
data class CallSession(val callId: String, val peerId: String, val direction: Direction) {
    enum class Direction { INCOMING, OUTGOING }
}
