/*
 * Places calls between two controllers through CallRig and the stub SignallingServer, and checks
 * what the ui state shows once a call is up. The first test uses a server with no relay: it covers
 * the refusal message, the exchange of measurement modes, a debrief written to the server's report
 * file, and a relay-only call failing ICE. The second test covers a granted relay carrying a
 * relay-only call. Each test owns its rig through use, so the server and controllers close even
 * when an assertion fails.
 */
package com.belritec.poc.media

import com.belritec.poc.CallRig
import com.belritec.poc.call.CallController
import com.belritec.poc.core.call.CallState
import com.belritec.poc.core.call.FailureReason
import com.belritec.poc.stubs.SignallingServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebRtcCallTest {
    /**
     * The server writes debriefs to this file, and the first test polls its text for the peer's
     * name.
     */
    private val reports = File.createTempFile("reports", ".txt").apply { deleteOnExit() }

    /**
     * Always dials "bob" whatever callee is passed; both tests pass bob as the callee.
     */
    private fun CallRig.connect(caller: CallController, callee: CallController) {
        caller.placeCall("bob")
        await("ringing") { callee.ui.value.state == CallState.INCOMING_RINGING }
        // Returns as soon as the call is answered; callers then await ACTIVE or FAILED themselves.
        callee.answer()
    }

    @Test
    fun callWithoutRelayGoesActiveShowingCodecRouteAndComplianceAndRelayOnlyFails() =
        CallRig(SignallingServer.Settings(reportFile = reports)).use { rig ->
        val alice = rig.controller("alice")
        val bob = rig.controller("bob")
        rig.awaitRegistered(alice, bob)
        // The server has no relay to grant: said, not silent.
        rig.await("grant refusal") { alice.ui.value.relayProblem != null }
        assertFalse(alice.ui.value.relayAvailable)
        assertEquals("no TURN relay is configured on the server", alice.ui.value.relayProblem)

        // Measurement mode for alice's next call, and her debrief sent to the server when it ends.
        alice.setMeasurementModeArmed(true)
        // Both settings arm alice's next call: measurement mode is announced to the peer, and
        // auto-send reports the debrief when the call ends.
        alice.setDiagnosticsAutoSend(true)
        rig.connect(alice, bob)
        rig.await("both active with stats") {
            // Waiting on the codec as well means stats have been mapped at least once, not only
            // that the state has changed.
            listOf(alice, bob).all { it.ui.value.state == CallState.ACTIVE && it.ui.value.negotiatedCodec == "opus" }
        }
        alice.ui.value.run {
            assertEquals(listOf(IceRoute.HOST, IceRoute.HOST, IceRoute.HOST), listOf(iceRoute, iceLocal, iceRemote))
            // What bob's engine answered went through the policy.
            val compliance = opusCompliance!!
            assertEquals(emptyList<String>(), compliance.problems)
            // Payload type 111, a ptime of 20 and a maximum average bitrate of 32000 are the Opus
            // parameters the policy read from bob's answer.
            assertEquals(listOf(111, 20, 32000), listOf(compliance.payloadType, compliance.ptime, compliance.maxAverageBitrate))
        }
        assertTrue(bob.ui.value.opusCompliance!!.compliant)
        assertEquals(IceRoute.HOST, bob.ui.value.iceLocal)
        // Each side learns the other's mode: bob sees alice armed, and alice sees bob unarmed.
        rig.await("modes exchanged") { bob.ui.value.remoteMeasurementMode == true && alice.ui.value.remoteMeasurementMode == false }
        assertTrue(alice.ui.value.measurementModeThisCall)
        alice.hangUp()
        rig.await("ended") { bob.ui.value.state == CallState.ENDED }
        // The debrief arrives after the hang-up, so the file is polled rather than read once.
        rig.await("the debrief reported") { reports.readText().contains("peer=bob") }

        // Relay-only with no relay: nothing is gathered, so ICE fails.
        alice.setRelayOnlyArmed(true)
        rig.connect(alice, bob)
        // Awaited on alice only, since she is the side that armed relay-only.
        rig.await("ICE failure") { alice.ui.value.state == CallState.FAILED }
        assertEquals(FailureReason.ICE_FAILED, alice.ui.value.failureReason)
    }

    @Test
    fun grantedRelayIsAppliedAndCarriesTheCall() = CallRig(
        SignallingServer.Settings(turnUrls = listOf("turn:127.0.0.1:3478"), turnUsername = "fab", turnCredential = "secret"),
    ).use { rig ->
        val alice = rig.controller("alice")
        val bob = rig.controller("bob")
        rig.awaitRegistered(alice, bob)
        rig.await("relay grant") { alice.ui.value.relayAvailable && bob.ui.value.relayAvailable }
        assertNull(alice.ui.value.relayProblem)

        alice.setRelayOnlyArmed(true)
        rig.connect(alice, bob)
        // iceRoute is also awaited as non-null, because ACTIVE alone does not show that stats have
        // been mapped.
        rig.await("active over the relay") { alice.ui.value.state == CallState.ACTIVE && alice.ui.value.iceRoute != null }
        assertEquals(listOf(IceRoute.RELAY, IceRoute.RELAY, IceRoute.RELAY), alice.ui.value.run { listOf(iceRoute, iceLocal, iceRemote) })
    }
}
