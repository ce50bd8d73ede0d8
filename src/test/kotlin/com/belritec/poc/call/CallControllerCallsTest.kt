/*
 * Drives two controllers, alice and bob, against the local signalling server from CallRig, and
 * checks what each call leaves behind: call states, the ringing alert, the foreground service's
 * notification title, audio mode and device, the microphone track and the saved peer list.
 * Robolectric shadows stand in for the notification and audio services, and private engine fields
 * are reached by reflection. Every wait goes through CallRig.await, which idles the main looper
 * between polls so that posted work runs.
 */
package com.belritec.poc.call

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.belritec.poc.CallRig
import com.belritec.poc.audio.AudioRoute
import com.belritec.poc.core.call.CallState
import com.belritec.poc.core.call.FailureReason
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

/** Two controllers calling each other through the replacement signalling server. */
@RunWith(RobolectricTestRunner::class)
class CallControllerCallsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, scope and pair
     * of controllers, all closed again in tearDown.
     */
    private val rig = CallRig()
    private val app = rig.context as Application
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var alice: CallController
    private lateinit var bob: CallController

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The three devices are what make the route list and the headset preference observable
        // later in the call.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        alice = rig.controller("alice")
        bob = rig.controller("bob")
        // Calls are placed only after both sides are registered, so placeCall never races
        // registration.
        rig.awaitRegistered(alice, bob)
    }

    @After
    fun tearDown() = rig.close()

    private fun CallController.awaitState(state: CallState, timeoutMillis: Long = 10_000) =
        rig.await("${ui.value.localIdentity} in $state", timeoutMillis) { ui.value.state == state }

    /** The notification texts of the services started since the last call, each run through CallService. */
    private fun serviceTexts(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.map {
        // Each queued start intent is run through a freshly built CallService (create, then
        // startCommand with flags 0 and start id 1). The title of its foreground notification is
        // read, and then the service is destroyed. The sequence ends when no started service is
        // left, so each call drains the queue.
        val service = Robolectric.buildService(CallService::class.java, it).create().startCommand(0, 1)
        shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            .also { service.destroy() }
    }.toList()

    @Test
    fun placedCallRingsIsAnsweredRoutedAndHungUp() {
        // Before any call, both controllers start the service with the same idle title, and the
        // set folds the two entries into one.
        assertEquals(setOf("Ready for calls"), serviceTexts().toSet())
        alice.placeCall("bob")
        bob.awaitState(CallState.INCOMING_RINGING)
        alice.awaitState(CallState.OUTGOING_RINGING)
        // The alert while it rings: a full-screen call notification, refreshed in place on publish.
        bob.selectRoute(AudioRoute.EARPIECE)
        // single() fails if the route change posted a second notification instead of updating the
        // first. The alert's text carries the caller's identity.
        val alert = notifications.allNotifications.single()
        assertEquals(Notification.CATEGORY_CALL, alert.category)
        assertNotNull(alert.fullScreenIntent)
        assertEquals("alice", alert.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

        bob.answer()
        alice.awaitState(CallState.ACTIVE)
        bob.awaitState(CallState.ACTIVE)
        // Answering removes the ringing alert, and both services then restart with titles naming
        // the other party.
        assertEquals(0, notifications.size())
        assertEquals(setOf("In call with bob", "In call with alice"), serviceTexts().toSet())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // A connected headset is preferred over the earpiece.
        assertEquals(listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER, AudioRoute.WIRED_HEADSET), alice.ui.value.availableRoutes)
        assertEquals(AudioRoute.WIRED_HEADSET, alice.ui.value.currentRoute)
        alice.selectRoute(AudioRoute.SPEAKER)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        assertEquals(AudioRoute.SPEAKER, alice.ui.value.currentRoute)
        // The mute reaches the engine's microphone track.
        alice.setMicrophoneEnabled(false)
        // engine, localAudioTrack, peerConnection and observer are private, so they are read by
        // reflection. Renaming any of these fields breaks this test.
        val engine = CallController::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(alice)!!
        val track = engine.javaClass.getDeclaredField("localAudioTrack").apply { isAccessible = true }.get(engine) as MediaStreamTrack
        assertFalse(track.enabled())
        assertFalse(alice.ui.value.microphoneEnabled)
        // ICE that drops and heals within the grace period leaves the call up.
        val pc = engine.javaClass.getDeclaredField("peerConnection").apply { isAccessible = true }.get(engine)!!
        val observer = pc.javaClass.getDeclaredField("observer").apply { isAccessible = true }.get(pc) as PeerConnection.Observer
        // The observer is called directly, as WebRTC would call it, so no real network change is
        // needed.
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED)
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
        // Sleeping rather than polling, because the check is that nothing changes. The test counts
        // on the grace period being shorter than these 10.5 s.
        Thread.sleep(10_500)
        assertEquals(CallState.ACTIVE, alice.ui.value.state)

        alice.hangUp()
        alice.awaitState(CallState.ENDED)
        bob.awaitState(CallState.ENDED)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(null, audio.communicationDevice)
        // After hang-up, audio mode and communication device are cleared and both services go back
        // to the idle title. Releasing alice then stops its service.
        assertEquals(setOf("Ready for calls"), serviceTexts().toSet())
        alice.release()
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun rejectedCancelledAndUnreachableCallsEndAndPeersAreRemembered() {
        // Bob rejects, then alice cancels while it rings.
        for (end in listOf(bob::reject, alice::hangUp)) {
            // Runs twice: first ending with bob's reject, then with alice's hang-up during
            // ringing. Each time both sides end and the alert is gone.
            alice.placeCall("bob")
            bob.awaitState(CallState.INCOMING_RINGING)
            end()
            alice.awaitState(CallState.ENDED)
            bob.awaitState(CallState.ENDED)
            assertEquals(0, notifications.size())
        }
        // Cancelled while still waiting for a relay grant: no media, service or invite follows.
        serviceTexts()
        // serviceTexts() above drained older starts, so the check below sees only services started
        // by this attempt. Hanging up at once and then sleeping 3 s checks that nothing starts
        // late: audio stays normal, no in-call service appears, and bob stays ENDED from the
        // previous round.
        alice.placeCall("bob")
        alice.hangUp()
        Thread.sleep(3_000)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse("In call with bob" in serviceTexts())
        assertEquals(CallState.ENDED, bob.ui.value.state)

        // Notifications turned off show on the next publish (the screen then offers the settings).
        notifications.setNotificationsEnabled(false)
        // carol is never registered with the server, so the call fails with PEER_UNREACHABLE. The
        // publish for that failure also carries notificationsEnabled false.
        alice.placeCall("carol")
        alice.awaitState(CallState.FAILED)
        assertEquals(FailureReason.PEER_UNREACHABLE, alice.ui.value.failureReason)
        assertFalse(alice.ui.value.notificationsEnabled)

        // Most recent first, no repeats; forgetting one keeps the rest, on disk too.
        assertEquals(listOf("carol", "bob"), alice.ui.value.savedPeers)
        // Calling bob again moves him to the front, and each peer is held once. PeerStore reads
        // back what the controller wrote.
        alice.placeCall("bob")
        assertEquals(listOf("bob", "carol"), alice.ui.value.savedPeers)
        alice.forgetPeer("carol")
        assertEquals(listOf("bob"), alice.ui.value.savedPeers)
        assertEquals(listOf("bob"), PeerStore(app).load())
    }

    @Test
    fun unansweredCallTimesOut() {
        alice.placeCall("bob")
        bob.awaitState(CallState.INCOMING_RINGING)
        // The caller's invite timeout is longer than await's 10 s default, so 40 s is allowed
        // here.
        alice.awaitState(CallState.FAILED, timeoutMillis = 40_000)
        assertEquals(FailureReason.INVITE_TIMEOUT, alice.ui.value.failureReason)
        // The caller's timeout cancels the far end's ringing, and its alert.
        bob.awaitState(CallState.ENDED)
        assertEquals(0, notifications.size())
    }
}
