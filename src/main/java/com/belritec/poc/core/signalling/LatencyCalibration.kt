package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The sender's own speaker-to-microphone loop, in milliseconds. */
@Serializable
@SerialName("latency_calibration")
data class LatencyCalibration(val callId: String, val loopMillis: Double) : SignallingMessage
