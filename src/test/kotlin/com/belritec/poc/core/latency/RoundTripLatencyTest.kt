/*
 * Feeds round trips to RoundTripLatency and checks its result as the local and remote calibration
 * loops are set, bad trips are added, and the trips are reset.
 */
package com.belritec.poc.core.latency

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoundTripLatencyTest {
    @Test
    fun oneWayTakesOutBothLoopsDiscardsFaintOrNegativeTripsAndIsUnmeasuredWithoutALocalLoop() {
        val latency = RoundTripLatency(5.0)
        latency.add(RoundTrip(300.0, 10.0, 4.0))
        // With no local loop, the 300 ms trip is unmeasured (0 counted, 1 dropped). The
        // constructor's 5.0 threshold is echoed in the last field.
        assertEquals(LatencyResult(null, null, null, null, 0, 1, null, 5.0), latency.result())

        latency.setLocalCalibration(60.0)
        // One-way is (300 − 60 − 0) / 2 = 120, so the earlier trip now counts.
        assertEquals("no remote loop counts as zero", 120.0, latency.result().oneWayMedianMillis)

        latency.setRemoteCalibration(40.0)
        listOf(320.0, 340.0, 360.0).forEach { latency.add(RoundTrip(it, 10.0, 4.0)) }
        latency.add(RoundTrip(500.0, 10.0, 1.5)) // the far side's marker was faint
        latency.add(RoundTrip(90.0, 10.0, 4.0)) // shorter than both loops
        // The loops total 60 + 40 = 100, so trips 300, 320, 340 and 360 give one-way 100, 110, 120
        // and 130, median 115. The 1.5 trip is below the 5.0 threshold, and 90 − 100 would be
        // negative, so both are dropped.
        assertEquals(LatencyResult(115.0, 130.0, 100.0, 130.0, 4, 2, 60.0, 5.0), latency.result())

        latency.reset()
        latency.add(RoundTrip(200.0, 10.0, 4.0))
        // (200 − 100) / 2 = 50.
        assertEquals("the loops outlive a reset", LatencyResult(50.0, 50.0, 50.0, 50.0, 1, 0, 60.0, 5.0), latency.result())
    }
}
