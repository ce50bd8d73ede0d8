package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An [Invite] as the callee receives it; [from] is the caller's identity. */
@Serializable
@SerialName("incoming")
data class Incoming(val callId: String, val from: String, val sdpOffer: String) : SignallingMessage
