/*
 * Runs CallStateMachine through legal and illegal event sequences. Each call to on returns an
 * accepted flag and a to state, while state, session, endReason and failureReason are read from
 * the machine afterwards. reset is refused while a call is live and succeeds after ENDED or
 * FAILED, clearing session and reasons.
 */
package com.belritec.poc.core.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallStateMachineTest {
    /**
     * One outgoing session is shared by every test; the incoming case copies it with only the
     * direction changed.
     */
    private val session = CallSession("c1", "bob", CallSession.Direction.OUTGOING)

    @Test
    fun outgoingCallRunsToEndedAndResets() {
        val machine = CallStateMachine()
        assertTrue(machine.on(CallEvent.PlaceCall(session)).accepted)
        // The outgoing path is OUTGOING_RINGING on RemoteRinging, then CONNECTING on answer,
        // ACTIVE on media, ENDING on local hang-up, and ENDED once teardown completes.
        assertEquals(CallState.OUTGOING_RINGING, machine.on(CallEvent.RemoteRinging).to)
        assertEquals(CallState.CONNECTING, machine.on(CallEvent.RemoteAnswer).to)
        assertEquals(CallState.ACTIVE, machine.on(CallEvent.MediaConnected).to)
        assertFalse("a live call cannot be reset", machine.reset())
        assertEquals(CallState.ENDING, machine.on(CallEvent.LocalHangup).to)
        assertEquals(EndReason.LOCAL_HANGUP, machine.endReason)
        assertEquals(CallState.ENDED, machine.on(CallEvent.TeardownComplete).to)
        assertTrue(machine.reset())
        assertEquals(CallState.IDLE, machine.state)
        assertNull(machine.session)
        assertNull(machine.endReason)
    }

    @Test
    fun illegalTransitionsAreRejectedWithoutChangingState() {
        val machine = CallStateMachine()
        // A refused event leaves the machine in IDLE and reports that unchanged state as to.
        val answer = machine.on(CallEvent.LocalAnswer)
        assertFalse(answer.accepted)
        assertEquals(CallState.IDLE, answer.to)
        machine.on(CallEvent.IncomingInvite(session.copy(direction = CallSession.Direction.INCOMING)))
        // While an incoming call rings, a second PlaceCall and a LocalCancel are both refused.
        // RemoteCancel is accepted and records REMOTE_CANCELLED.
        assertFalse(machine.on(CallEvent.PlaceCall(session)).accepted)
        assertFalse("cancel is the caller's", machine.on(CallEvent.LocalCancel).accepted)
        assertEquals(CallState.INCOMING_RINGING, machine.state)
        assertEquals(CallState.ENDING, machine.on(CallEvent.RemoteCancel).to)
        assertEquals(EndReason.REMOTE_CANCELLED, machine.endReason)
    }

    @Test
    fun terminalStatesAcceptNothingAndFailureKeepsItsReason() {
        val machine = CallStateMachine()
        machine.on(CallEvent.PlaceCall(session))
        // Once in FAILED, later failures, answers and teardown are all refused, so the first
        // reason, INVITE_TIMEOUT, is the one kept.
        assertTrue(machine.on(CallEvent.Failed(FailureReason.INVITE_TIMEOUT)).accepted)
        assertEquals(CallState.FAILED, machine.state)
        assertFalse(machine.on(CallEvent.Failed(FailureReason.ICE_FAILED)).accepted)
        assertFalse(machine.on(CallEvent.RemoteAnswer).accepted)
        assertFalse(machine.on(CallEvent.TeardownComplete).accepted)
        assertEquals(FailureReason.INVITE_TIMEOUT, machine.failureReason)
        assertTrue(machine.reset())
        assertNull(machine.failureReason)
    }
}
