package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** ICE servers grant: either the granted servers or a problem description. */
@SerialName("ice_servers_grant")
@Serializable
data class IceServersGrant(
    val servers: IceServers? = null,
    val problem: String? = null,
) : SignallingMessage
