/*
 * Drives a single call through CallState by feeding CallEvents to on(), which checks the current
 * state against the states each event is allowed from. On a match, state advances; otherwise a
 * rejected Transition is returned. Placing a call or receiving an invite records the session.
 * Hangups, cancels and rejects all go through endFrom into ENDING and record an EndReason, and
 * only TeardownComplete then moves ENDING to ENDED. Failed reaches FAILED from any non-terminal
 * state. Once ENDED or FAILED is reached, every event is rejected until reset() returns the
 * machine to IDLE.
 */
package com.belritec.poc.core.call

/**
 * A deterministic state machine over [CallEvent]s.
 *
 * Illegal transitions are rejected and reported through [Transition]. Ending and failing a call are
 * distinct outcomes; the state after either is terminal ([CallState.isTerminal]).
 *
 * The machine is not synchronised.
 */
class CallStateMachine(initial: CallState = CallState.IDLE) {

    /** The outcome of attempting a transition. Rejection is first-class, not a thrown exception. */
    data class Transition(
        val from: CallState,
        val to: CallState,
        val accepted: Boolean,
        val rejectionCause: String? = null,
    )

    /**
     * Written only by accept() and reset(), so a rejected event never moves it.
     */
    var state: CallState = initial
        private set

    /** The current call; set on placement/acceptance and cleared by [reset]. */
    var session: CallSession? = null
        private set

    var failureReason: FailureReason? = null
        private set

    var endReason: EndReason? = null
        private set

    /** Attempts [event]; returns the resulting [Transition]. The machine state changes only on accept. */
    fun on(event: CallEvent): Transition {
        val from = state
        // Failed gets past this guard only to be rejected in its own branch, so once terminal
        // nothing is accepted; for example, LocalHangup in ENDED returns Transition(ENDED, ENDED,
        // accepted = false).
        if (from.isTerminal && event !is CallEvent.Failed) {
            return reject(from, "call already terminal in $from")
        }
        return when (event) {
            is CallEvent.PlaceCall -> when (from) {
                CallState.IDLE -> {
                    session = event.session
                    accept(from, CallState.OUTGOING_RINGING)
                }
                else -> reject(from, "cannot place a call from $from")
            }

            is CallEvent.IncomingInvite -> when (from) {
                CallState.IDLE -> {
                    session = event.session
                    accept(from, CallState.INCOMING_RINGING)
                }
                else -> reject(from, "cannot accept an invite while in $from")
            }

            CallEvent.RemoteRinging -> when (from) {
                // A self-transition that is accepted even though state does not change, so the
                // caller can tell a valid ringing notice from an out-of-place one.
                CallState.OUTGOING_RINGING -> accept(from, CallState.OUTGOING_RINGING)
                else -> reject(from, "remote ringing is only meaningful while OUTGOING_RINGING")
            }

            CallEvent.LocalAnswer -> when (from) {
                CallState.INCOMING_RINGING -> accept(from, CallState.CONNECTING)
                else -> reject(from, "cannot answer from $from")
            }

            CallEvent.RemoteAnswer -> when (from) {
                CallState.OUTGOING_RINGING -> accept(from, CallState.CONNECTING)
                else -> reject(from, "remote answer is only valid while OUTGOING_RINGING")
            }

            CallEvent.MediaConnected -> when (from) {
                CallState.CONNECTING -> accept(from, CallState.ACTIVE)
                else -> reject(from, "media can only connect from CONNECTING, not $from")
            }

            // Local hangup is not valid while ringing; there the local side must use LocalReject
            // (incoming) or LocalCancel (outgoing).
            CallEvent.LocalHangup -> endFrom(from, EndReason.LOCAL_HANGUP, setOf(CallState.CONNECTING, CallState.ACTIVE))

            // Unlike LocalHangup, this also covers INCOMING_RINGING, so a remote hangup before
            // answer still ends the call.
            CallEvent.RemoteHangup ->
                endFrom(from, EndReason.REMOTE_HANGUP, setOf(CallState.INCOMING_RINGING, CallState.CONNECTING, CallState.ACTIVE))

            CallEvent.RemoteCancel ->
                endFrom(from, EndReason.REMOTE_CANCELLED, setOf(CallState.INCOMING_RINGING, CallState.CONNECTING))

            CallEvent.LocalReject -> endFrom(from, EndReason.LOCAL_REJECTED, setOf(CallState.INCOMING_RINGING))

            CallEvent.RemoteReject -> endFrom(from, EndReason.REMOTE_REJECTED, setOf(CallState.OUTGOING_RINGING))

            CallEvent.LocalCancel -> endFrom(from, EndReason.LOCAL_CANCELLED, setOf(CallState.OUTGOING_RINGING))

            CallEvent.TeardownComplete -> when (from) {
                CallState.ENDING -> accept(from, CallState.ENDED)
                else -> reject(from, "teardown only completes from ENDING, not $from")
            }

            is CallEvent.Failed -> {
                // Failing an ENDED or FAILED call is refused, so an earlier failureReason or
                // endReason is never overwritten.
                if (from.isTerminal) {
                    reject(from, "already terminal in $from")
                } else {
                    failureReason = event.reason
                    accept(from, CallState.FAILED)
                }
            }
        }
    }

    /** Resets the machine to [CallState.IDLE] after a call has reached a terminal state. */
    fun reset(): Boolean = if (state.isTerminal) {
        // Session and both reasons are cleared together so the next call starts with no data left
        // from this one.
        state = CallState.IDLE
        session = null
        failureReason = null
        endReason = null
        true
    } else {
        false
    }

    /**
     * The reason is stored on entering ENDING and kept through TeardownComplete, so it is still
     * readable after ENDED.
     */
    private fun endFrom(from: CallState, reason: EndReason, allowed: Set<CallState>): Transition =
        if (from in allowed) {
            endReason = reason
            accept(from, CallState.ENDING)
        } else {
            reject(from, "$reason is not valid from $from")
        }

    private fun accept(from: CallState, to: CallState): Transition {
        // None of the targets on() passes here are reserved states, so this never throws for the
        // transitions above.
        require(!to.isReservedForFutureScope) { "$to is reserved for post-POC scope and must not be entered in v1" }
        state = to
        return Transition(from, to, accepted = true)
    }

    /**
     * A rejection reports to equal to from, with the cause text explaining why.
     */
    private fun reject(from: CallState, cause: String): Transition =
        Transition(from, from, accepted = false, rejectionCause = cause)
}
