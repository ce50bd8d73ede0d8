package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The first message on a connection: binds [identity] to it. */
@Serializable
@SerialName("register")
data class Register(val identity: String, val deviceLabel: String) : SignallingMessage
