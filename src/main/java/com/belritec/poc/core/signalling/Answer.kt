/*
 * Signalling message carrying a call's SDP answer, serialized under the name answer.
 */
package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("answer")
data class Answer(
    val callId: String,
    val sdpAnswer: String,
) : SignallingMessage
