package com.belritec.poc.core.signalling

import kotlinx.serialization.Serializable

/**
 * A message exchanged with the signalling server. Implementations are serialized polymorphically,
 * each identified by its serial name.
 */
@Serializable
sealed interface SignallingMessage
