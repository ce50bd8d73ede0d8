/*
 * Feeds hand-picked counter samples to the telemetry calculators: RollingLoss over a 10 s window,
 * JitterBufferDelay per interval, and CallQuality's banding of a snapshot into tiers. Besides the
 * arithmetic, each test checks how out-of-order samples and counter restarts are handled.
 */
package com.belritec.poc.core.telemetry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TelemetryTest {
    @Test
    fun rollingLossOverItsWindowAcrossRestartsAndLateSamples() {
        val loss = RollingLoss(10_000L)
        loss.add(RtpCounters(0, 0, 0))
        assertNull("one sample gives no delta", loss.lossFraction())
        // From the zero sample this gives 10 / (90 + 10) = 0.10.
        loss.add(RtpCounters(5_000, 90, 10))
        loss.add(RtpCounters(4_000, 0, 500))
        // The 4 000 ms sample is older than the 5 000 ms one, so it is dropped and the fraction
        // stays 0.10.
        assertEquals("a late sample is ignored", 0.10, loss.lossFraction()!!, 1e-9)
        // At 20 000 ms the 0 ms sample leaves the window. From the 5 000 ms sample the counts rise
        // by 100 and 0, so loss is 0 %.
        loss.add(RtpCounters(20_000, 190, 10))
        // the window now starts at the 5 s sample: 0 lost of 100 expected
        assertEquals(0.0, loss.lossPercent()!!, 1e-9)
        // Counts below the previous sample mark a restarted stream. The old samples are discarded,
        // leaving a single sample and so no fraction.
        loss.add(RtpCounters(21_000, 10, 0))
        assertEquals(1, loss.streamResets)
        assertNull("a restarted stream scores on its own", loss.lossFraction())
    }

    @Test
    fun jitterBufferDelayPerIntervalWithRestartsAndGaps() {
        val delay = JitterBufferDelay()
        assertNull(delay.add(JitterBufferCounters(0, 0.0, 0)))
        // From the zero sample, 0.5 s over 25 emitted gives 20 ms.
        assertEquals(20.0, delay.add(JitterBufferCounters(1_000, 0.5, 25))!!, 1e-9)
        assertNull("out of order", delay.add(JitterBufferCounters(500, 9.0, 900)))
        // With the emitted count unchanged at 25 there is no interval, and one is added to
        // emptyIntervals.
        assertNull("nothing emitted", delay.add(JitterBufferCounters(2_000, 0.5, 25)))
        // Both counters fell, so this is a restart: a new base and no value.
        assertNull("restart", delay.add(JitterBufferCounters(3_000, 0.1, 5)))
        // From the restart base, (0.5 − 0.1) s over 15 − 5 = 10 gives 40 ms. The p50 and p95 below
        // are taken over the two values 20 and 40.
        assertEquals(40.0, delay.add(JitterBufferCounters(4_000, 0.5, 15))!!, 1e-9)
        assertEquals(1, delay.streamResets)
        assertEquals(1, delay.emptyIntervals)
        assertEquals(20.0, delay.p50Millis()!!, 1e-9)
        assertEquals(40.0, delay.p95Millis()!!, 1e-9)
        assertNull(JitterBufferDelay().p50Millis())
    }

    @Test
    fun callQualityBandsAndWorstTier() {
        val snapshot = CallQualitySnapshot(
            roundTripTimeMillis = 100.0,
            lossFraction = 0.012,
            jitterMillis = 30.01,
            payloadBitrateKbps = 15.9,
        )
        // classify lists only measured metrics, keyed here by metric name. Call setup is not in
        // the snapshot, so it has no tier.
        val tiers = CallQuality.classify(snapshot).associate { it.metric to it.tier }
        assertEquals(QualityTier.EXCELLENT, tiers["round-trip time"])
        assertEquals(QualityTier.ACCEPTABLE, tiers["packet loss"])
        assertEquals(QualityTier.DEGRADED, tiers["RTP jitter"])
        assertEquals(QualityTier.FAIL_CLEAN_NETWORK, tiers["Opus payload bitrate"])
        assertNull(tiers["call setup"])
        // The worst tier across the four measured metrics is the bitrate's, and here only the
        // bitrate fails. unmeasured counts the three metrics the snapshot leaves unset.
        assertEquals(QualityTier.FAIL_CLEAN_NETWORK, CallQuality.worstTier(snapshot))
        assertEquals(listOf("Opus payload bitrate"), CallQuality.failing(snapshot).map { it.metric })
        assertEquals(3, CallQuality.unmeasured(snapshot).size)
        // An empty snapshot has no worst tier.
        assertNull(CallQuality.worstTier(CallQualitySnapshot()))
    }
}
