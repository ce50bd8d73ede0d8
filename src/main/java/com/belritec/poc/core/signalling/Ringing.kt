package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The callee is being alerted. */
@Serializable
@SerialName("ringing")
data class Ringing(val callId: String) : SignallingMessage
