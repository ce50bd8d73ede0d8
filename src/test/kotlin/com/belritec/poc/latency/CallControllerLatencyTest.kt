/*
 * Drives CallController's latency features through CallRig under Robolectric: calibration against
 * SpeakerMicLoop, with the ShortPcmWrites shadow installed by the Config, and measurement runs
 * between two controllers in a call. Tests wait on each controller's ui state through rig.await
 * and use fixed sleeps only where there is no state change to wait for. Microphone permission is
 * granted before each test, and tearDown closes the rig and uninstalls the loop so that no loop
 * carries into the next test.
 */
package com.belritec.poc.latency

import android.Manifest
import android.app.Application
import com.belritec.poc.CallRig
import com.belritec.poc.call.CallController
import com.belritec.poc.core.call.CallState
import com.belritec.poc.latency.LatencyMeter.Mode
import com.belritec.poc.stubs.SpeakerMicLoop
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Calibration against the speaker-to-microphone loop, and latency runs between two controllers in a call. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakerMicLoop.ShortPcmWrites::class])
class CallControllerLatencyTest {
    private val rig = CallRig()

    /**
     * Granted on the rig's context before any controller is made, since calibration records
     * through AudioRecord.
     */
    @Before
    fun grantMicrophone() = shadowOf(rig.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @After
    fun tearDown() {
        rig.close()
        // Called after every test, including those that never installed the loop, because install
        // and uninstall act on SpeakerMicLoop itself rather than on one test's instance.
        SpeakerMicLoop.uninstall()
    }

    /**
     * Requires both a published figure and a return to IDLE, so a test that goes on to measure
     * starts from an idle controller.
     */
    private fun CallController.calibrated() = rig.await("calibration") {
        ui.value.latencyCalibrationMillis != null && ui.value.latencyMode == Mode.IDLE
    }

    private fun CallController.awaitLatencyMode(mode: Mode) = rig.await("latency mode $mode") { ui.value.latencyMode == mode }

    @Test
    fun calibrationHearsTheLoopAndIsRestoredAtTheNextStart() {
        // Long enough that no figure could come from anything but the loop; the slack above it is the host's
        // thread scheduling between the marker's emit stamp and its write.
        SpeakerMicLoop.install(delayMillis = 150.0)
        val first = rig.controller("alice")
        first.calibrateLatency()
        first.calibrated()
        val millis = first.ui.value.latencyCalibrationMillis!!
        // The window runs 10 ms below and 100 ms above the installed 150 ms delay.
        assertTrue("$millis ms", millis in 140.0..250.0)
        // The figure is saved just after it is published.
        Thread.sleep(200)

        // A new controller for the same identity reads the saved figure when it is created, so its
        // very first ui state already carries the figure without any calibration run.
        val next = rig.controller("alice").ui.value
        assertTrue(next.latencyCalibrationRestored)
        assertEquals(millis, next.latencyCalibrationMillis!!, 0.001)
        assertNull("the call's own source is not named", next.latencyCalibrationSource)
    }

    @Test
    fun withoutTheLoopCalibrationFailsAfterTryingTheFallbackSource() {
        // Synchronized because the source provider may be called off the test thread;
        // insertion-ordered because the assertion checks the order in which sources were tried.
        val sources = Collections.synchronizedSet(LinkedHashSet<Int>())
        ShadowAudioRecord.setSourceProvider { record ->
            sources += record.audioSource
            object : ShadowAudioRecord.AudioRecordSource {} // silence
        }
        val controller = rig.controller("alice")
        controller.calibrateLatency()
        // The longer 15 s timeout allows both capture sources to be tried in turn before the
        // failure is published.
        rig.await("calibration failure", 15_000) { controller.ui.value.latencyCalibrationFailed }
        // VOICE_COMMUNICATION is tried first and MIC second; the set records each source once,
        // even if that source is opened more than once.
        assertEquals(listOf(CaptureSource.VOICE_COMMUNICATION, CaptureSource.MIC).map { it.androidSource }, sources.toList())
        assertNull(controller.ui.value.latencyCalibrationMillis)
    }

    @Test
    fun measuringNeedsACalibrationAndAnActiveCallWhileTheFarPhoneEchoes() {
        SpeakerMicLoop.install()
        val alice = rig.controller("alice")
        val bob = rig.controller("bob")
        rig.awaitRegistered(alice, bob)
        alice.calibrateLatency()
        alice.calibrated()

        alice.placeCall("bob")
        rig.await("ringing") { bob.ui.value.state == CallState.INCOMING_RINGING && alice.ui.value.state == CallState.OUTGOING_RINGING }
        // Ignored while ringing; the mode is checked for IDLE after the sleep below.
        alice.measureLatency() // not yet active
        bob.answer()
        rig.await("an active call") { alice.ui.value.state == CallState.ACTIVE && bob.ui.value.state == CallState.ACTIVE }
        bob.measureLatency() // bob has no calibration
        Thread.sleep(300)
        // Neither call may start a run, and there is no state to await, so the 300 ms sleep gives
        // a wrongly started run time to show before both modes are checked.
        assertEquals(listOf(Mode.IDLE, Mode.IDLE), listOf(alice, bob).map { it.ui.value.latencyMode })

        alice.measureLatency()
        alice.awaitLatencyMode(Mode.MEASURING)
        // Alice enters MEASURING and bob enters ECHOING, which shows the request reached the far
        // phone over the call.
        bob.awaitLatencyMode(Mode.ECHOING)
        // No audio crosses the engine stand-in, so the run stalls, says how far it got and releases the far phone.
        rig.await("the stall diagnostic", 15_000) { alice.ui.value.latencyMeasurementProblem != null }
        // The diagnostic names the run length of 30 trips and reports 0 completed, because no
        // audio crosses the call.
        assertTrue(alice.ui.value.latencyMeasurementProblem!!.startsWith("completed 0 of 30 trips"))
        bob.awaitLatencyMode(Mode.IDLE)

        alice.measureLatency()
        bob.awaitLatencyMode(Mode.ECHOING)
        alice.stopLatencyMeasurement()
        // A run stopped by hand also releases bob back to IDLE, and leaves alice IDLE with her
        // calibration not marked as failed.
        bob.awaitLatencyMode(Mode.IDLE)
        assertEquals(Mode.IDLE, alice.ui.value.latencyMode)
        assertFalse(alice.ui.value.latencyCalibrationFailed)
    }
}
