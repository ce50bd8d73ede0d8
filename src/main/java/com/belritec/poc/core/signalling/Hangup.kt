package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ends a call that was answered. */
@Serializable
@SerialName("hangup")
data class Hangup(val callId: String) : SignallingMessage
