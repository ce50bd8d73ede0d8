package com.belritec.poc.signalling

/** The signalling connection as the status line shows it. */
sealed interface SignallingConnectionState {
    data object Connecting : SignallingConnectionState

    data class Registered(val identity: String) : SignallingConnectionState

    data class Failed(val reason: String) : SignallingConnectionState

    data object Disconnected : SignallingConnectionState
}
