/*
 * Signalling message that carries only the id of the call to cancel.
 */
package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cancel")
data class Cancel(val callId: String) : SignallingMessage
