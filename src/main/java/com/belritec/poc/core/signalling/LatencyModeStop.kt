package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Takes the far phone out of echo mode. */
@Serializable
@SerialName("latency_mode_stop")
data class LatencyModeStop(val callId: String) : SignallingMessage
