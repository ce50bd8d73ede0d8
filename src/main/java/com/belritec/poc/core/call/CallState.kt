package com.belritec.poc.core.call

/**
 * The finite set of states a POC call can be in.
 *
 * The last three — [HELD_LOCAL], [HELD_REMOTE], [TRANSFERRING] — are declared but never entered in v1,
 * and [CallStateMachine] throws on any transition that would reach them.
 */
enum class CallState {
    /**
     * Calls start here and return here through reset.
     */
    IDLE,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    CONNECTING,
    ACTIVE,
    ENDING,
    ENDED,
    FAILED,
    /**
     * Any transition into these three throws in accept.
     */
    HELD_LOCAL,
    HELD_REMOTE,
    TRANSFERRING,
    ;

    /** True once the call has stopped and cannot transition back into a live state. */
    val isTerminal: Boolean
        get() = this == ENDED || this == FAILED

    /** True for the states that exist in the model but are out of scope for v1. */
    val isReservedForFutureScope: Boolean
        get() = this == HELD_LOCAL || this == HELD_REMOTE || this == TRANSFERRING
}
