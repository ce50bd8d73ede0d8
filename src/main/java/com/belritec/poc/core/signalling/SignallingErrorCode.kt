package com.belritec.poc.core.signalling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error codes for [SignallingError]. Each wire name is pinned with [SerialName].
 */
@Serializable
enum class SignallingErrorCode {
    /** The recipient has no live signalling connection. */
    @SerialName("peer_unavailable") PEER_UNAVAILABLE,

    /** The message targets a call id the server does not recognise. */
    @SerialName("unknown_call") UNKNOWN_CALL,

    /** The message is not valid in the call's current state. */
    @SerialName("illegal_state") ILLEGAL_STATE,

    /** The identity is already bound to another live connection. */
    @SerialName("identity_in_use") IDENTITY_IN_USE,

    /** A signalling message arrived on a connection that has not sent `register`. */
    @SerialName("not_registered") NOT_REGISTERED,

    /** The frame did not parse as a known message. */
    @SerialName("bad_request") BAD_REQUEST,
}
