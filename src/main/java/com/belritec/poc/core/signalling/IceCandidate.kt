package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One ICE candidate, relayed to the other party of the call. */
@Serializable
@SerialName("ice_candidate")
data class IceCandidate(
    val callId: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
    val candidate: String,
) : SignallingMessage
