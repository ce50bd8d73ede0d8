/*
 * Signalling message carrying a diagnostic text body from an identity, serialized as
 * call_diagnostic_report; the callId may be null.
 */
package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("call_diagnostic_report")
data class CallDiagnosticReport(
    val callId: String?,
    val identity: String,
    val body: String,
) : SignallingMessage
