/*
 * Runs SignallingClient instances against a SignallingServer that each test instance starts at
 * construction, with all clients working in one supervisor scope on Dispatchers.Default. peer
 * subscribes to incoming before connecting and appends every message to a synchronized list. Tests
 * poll that list, and the latest state in the replay cache, with a 10 s await. tearDown cancels
 * the scope, which ends every collector and client coroutine launched in it, and then stops the
 * server.
 */
package com.belritec.poc.signalling

import com.belritec.poc.core.signalling.Incoming
import com.belritec.poc.core.signalling.Invite
import com.belritec.poc.core.signalling.Ringing
import com.belritec.poc.core.signalling.SignallingEndpoint
import com.belritec.poc.core.signalling.SignallingError
import com.belritec.poc.core.signalling.SignallingErrorCode
import com.belritec.poc.core.signalling.SignallingMessage
import com.belritec.poc.stubs.SignallingServer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's [SignallingClient] against the replacement server, in-process on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class SignallingClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = SignallingServer().start()
    /**
     * SupervisorJob keeps one failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    private class Peer(val client: SignallingClient, val heard: MutableList<SignallingMessage>)

    private fun peer(identity: String): Peer {
        val client = SignallingClient(scope, SignallingEndpoint(server.wsUrl))
        val heard = Collections.synchronizedList(mutableListOf<SignallingMessage>())
        // Subscribed before connecting: incoming does not replay.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { client.incoming.collect { heard += it } }
        client.connect(identity, "test device")
        return Peer(client, heard)
    }

    private fun Peer.registeredAs(identity: String) =
        client.state.replayCache.lastOrNull() == SignallingConnectionState.Registered(identity)

    /**
     * callId defaults to null, which matches errors not tied to a call, such as IDENTITY_IN_USE.
     */
    private fun Peer.heardError(code: SignallingErrorCode, callId: String? = null) =
        synchronized(heard) { heard.any { it is SignallingError && it.code == code && it.callId == callId } }

    /**
     * Polls every 20 ms until the condition holds, and fails once 10 s have passed.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun twoClientsRegisterAndAnInviteReachesTheCalleeWhileTheCallerHearsRinging() {
        val alice = peer("alice")
        val bob = peer("bob")
        await("both registered") { alice.registeredAs("alice") && bob.registeredAs("bob") }

        // send reports whether the invite was sent, and the test requires true.
        assertTrue(runBlocking { alice.client.send(Invite("c1", "bob", "v=0 offer")) })

        // Bob receives the invite as Incoming, naming alice as caller, with the offer text
        // unchanged.
        await("incoming at bob") { Incoming("c1", "alice", "v=0 offer") in bob.heard }
        await("ringing at alice") { Ringing("c1") in alice.heard }
    }

    @Test
    fun anAbsentPeerAndALiveIdentityAreRefused() {
        val alice = peer("alice")
        await("alice registered") { alice.registeredAs("alice") }

        runBlocking { alice.client.send(Invite("c2", "nobody", "v=0 offer")) }
        // The refusal carries the invite's call id.
        await("peer_unavailable for c2") { alice.heardError(SignallingErrorCode.PEER_UNAVAILABLE, "c2") }

        val second = peer("alice")
        await("identity_in_use") { second.heardError(SignallingErrorCode.IDENTITY_IN_USE) }
        // A second connection under a live identity is refused with no call id, and the first
        // connection keeps its registration.
        assertTrue(!second.registeredAs("alice") && alice.registeredAs("alice"))
    }

    @Test
    fun disconnectLeavesTheClientDisconnectedNotFailed() {
        val alice = peer("alice")
        await("alice registered") { alice.registeredAs("alice") }
        val states = Collections.synchronizedList(mutableListOf<SignallingConnectionState>())
        // Collection starts from the replayed Registered state, so the list records everything
        // from there on.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { alice.client.state.collect { states += it } }

        runBlocking { alice.client.disconnect() }
        // There is no event to await, so the 500 ms sleep gives any late state time to arrive
        // before the last state is checked.
        Thread.sleep(500)
        assertEquals(SignallingConnectionState.Disconnected, states.last())
        assertTrue(states.none { it is SignallingConnectionState.Failed })
    }
}
