package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether the sender runs this call in measurement mode. */
@Serializable
@SerialName("measurement_readiness")
data class MeasurementReadiness(val callId: String, val measurementMode: Boolean) : SignallingMessage
