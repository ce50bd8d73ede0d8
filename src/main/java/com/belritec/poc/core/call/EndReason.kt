package com.belritec.poc.core.call

/** Why a call ended normally. */
enum class EndReason {
    /**
     * Set only by endFrom, together with entry into ENDING.
     */
    LOCAL_HANGUP,
    REMOTE_HANGUP,
    LOCAL_REJECTED,
    REMOTE_REJECTED,
    LOCAL_CANCELLED,
    REMOTE_CANCELLED,
}
