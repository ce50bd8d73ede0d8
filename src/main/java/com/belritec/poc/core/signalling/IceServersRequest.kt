package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Asks for an [IceServersGrant]; callId is null when no call is in progress. */
@Serializable
@SerialName("ice_servers_request")
data class IceServersRequest(val callId: String?) : SignallingMessage
