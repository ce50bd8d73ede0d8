/*
 * Records two call debriefs with CallDiagnostics.record, checks selected lines of each returned
 * text, then checks that both were appended to the same file. The first is a failed, muted call
 * forced onto a relay with none available. The second is an ended call over relay with quality
 * figures. The test's fresh app data means no records exist at the start.
 */
package com.belritec.poc.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belritec.poc.call.CallUiState
import com.belritec.poc.core.call.CallState
import com.belritec.poc.core.call.FailureReason
import com.belritec.poc.core.telemetry.CallQualitySnapshot
import com.belritec.poc.media.IceRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallDiagnosticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun debriefLinesAreAppendedPerCall() {
        assertFalse(CallDiagnostics.hasRecords(context))
        val failed = CallUiState(
            state = CallState.FAILED,
            peer = "bob",
            failureReason = FailureReason.ICE_FAILED,
            relayOnlyArmed = true,
            relayProblem = "no TURN relay",
            microphoneEnabled = false,
            endpointIsDefault = false,
        )
        // The last two arguments are millisecond times. For this failed call the line reads never
        // answered, despite the 5 000 ms between them.
        val first = CallDiagnostics.record(context, failed, "c1", 0L, 5_000L)!!.lines()
        assertTrue(first.contains("call           c1  peer=bob"))
        assertTrue(first.contains("ended in       FAILED  FAILED: ICE_FAILED"))
        assertTrue(first.contains("connected for  never answered"))
        // relayOnlyArmed shows as forced, followed by the relayProblem text in brackets. The route
        // is NONE because the state sets no iceRoute.
        assertTrue(first.contains("relay          NONE, forced (no TURN relay)"))
        assertTrue(first.contains("microphone     MUTED"))
        assertTrue(first.contains("signalling     NOT registered, non-default endpoint"))

        val ended = CallUiState(
            state = CallState.ENDED,
            iceRoute = IceRoute.RELAY,
            concealmentFraction = 0.0375,
            lossPercent10s = 1.5,
            quality = CallQualitySnapshot(roundTripTimeMillis = 80.25),
        )
        // A null call id is accepted. 22 500 − 10 000 = 12 500 ms gives 12.5 s.
        val second = CallDiagnostics.record(context, ended, null, 10_000L, 22_500L)!!.lines()
        assertTrue(second.contains("connected for  12.5 s"))
        assertTrue(second.contains("ice route      relay"))
        // 0.0375 shows as 3.75 %, loss 1.5 with two decimals, the unset 30 s loss as "-", and rtt
        // 80.25 to one decimal as 80.3.
        assertTrue(second.contains("concealment    3.75%"))
        assertTrue(second.contains("loss           1.50% /10s  - /30s"))
        assertTrue(second.contains("rtt            80.3 ms"))
        // Each record begins with "--- ", so two records split into three parts.
        assertEquals(2, CallDiagnostics.file(context).readText().split("--- ").size - 1)
        assertTrue(CallDiagnostics.hasRecords(context))
    }
}
