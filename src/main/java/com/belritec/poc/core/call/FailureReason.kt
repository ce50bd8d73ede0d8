package com.belritec.poc.core.call

/** Why a call failed rather than ended normally. */
enum class FailureReason {
    /**
     * Recorded by the Failed event, which is accepted from any non-terminal state.
     */
    SIGNALLING_UNREACHABLE,
    PEER_UNREACHABLE,
    INVITE_TIMEOUT,
    ANSWER_TIMEOUT,
    ICE_FAILED,
    MEDIA_TIMEOUT,
    MICROPHONE_PERMISSION_DENIED,
    NETWORK_LOST,
    LOCAL_ERROR,
}
