package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer to [Register]. */
@Serializable
@SerialName("registered")
data class Registered(val identity: String) : SignallingMessage
