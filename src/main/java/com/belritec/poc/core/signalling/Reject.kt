package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The callee declined the call. */
@Serializable
@SerialName("reject")
data class Reject(val callId: String) : SignallingMessage
