package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Places a call to [to], carrying the caller's SDP offer. */
@Serializable
@SerialName("invite")
data class Invite(val callId: String, val to: String, val sdpOffer: String) : SignallingMessage
