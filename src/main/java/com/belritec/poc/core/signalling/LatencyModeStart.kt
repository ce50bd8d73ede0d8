package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Asks the far phone to echo the latency marker for [plannedTrips] round trips. */
@Serializable
@SerialName("latency_mode_start")
data class LatencyModeStart(
    val callId: String,
    val toneFrequencyHz: Double,
    val toneDurationMillis: Int,
    val plannedTrips: Int,
) : SignallingMessage
