package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The previous message could not be processed. [code] is a machine-readable code;
 * [detail] is optional human-readable text.
 */
@Serializable
@SerialName("error")
data class SignallingError(val callId: String? = null, val code: SignallingErrorCode, val detail: String? = null) :
    SignallingMessage
