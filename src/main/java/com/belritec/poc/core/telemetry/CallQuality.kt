/*
 * Turns a CallQualitySnapshot into seven MetricVerdicts in a fixed order, choosing each tier with
 * banded (lower is better) or bitrateTier (higher is better). worstTier, failing and unmeasured
 * each call classify again and then filter or reduce its list, so they share no state. A null
 * metric gets a null tier, and every helper treats that as unmeasured rather than passed.
 */
package com.belritec.poc.core.telemetry

/**
 * Classifies a [CallQualitySnapshot] against the four quality tiers, one verdict per metric.
 *
 * Boundaries are **inclusive upper**: `value <= 120` ms mouth-to-ear is EXCELLENT.
 */
object CallQuality {

    /**
     * Packet loss arrives as a fraction but is scaled by 100 for both the reported value and the
     * tier. For example, 0.012 reports 1.2 %, which misses the 0.5 bound, meets the 2 bound and
     * lands ACCEPTABLE.
     */
    fun classify(snapshot: CallQualitySnapshot): List<MetricVerdict> = listOf(
        // <=120 / <=150 / <=250 / >250
        MetricVerdict(
            "mouth-to-ear delay",
            snapshot.mouthToEarMillis,
            "ms",
            snapshot.mouthToEarMillis?.let { banded(it, excellent = 120.0, acceptable = 150.0, degraded = 250.0) },
        ),
        // <=100 / <=180 / <=300 / >300
        MetricVerdict(
            "round-trip time",
            snapshot.roundTripTimeMillis,
            "ms",
            snapshot.roundTripTimeMillis?.let { banded(it, excellent = 100.0, acceptable = 180.0, degraded = 300.0) },
        ),
        // Percent: <=0.5 / <=2 / <=5 / >5
        MetricVerdict(
            "packet loss",
            snapshot.lossFraction?.let { it * 100.0 },
            "%",
            snapshot.lossFraction?.let { banded(it * 100.0, excellent = 0.5, acceptable = 2.0, degraded = 5.0) },
        ),
        // <=15 / <=30 / <=60 / >60
        MetricVerdict(
            "RTP jitter",
            snapshot.jitterMillis,
            "ms",
            snapshot.jitterMillis?.let { banded(it, excellent = 15.0, acceptable = 30.0, degraded = 60.0) },
        ),
        // Mean: <=40 / <=70 / <=120 / >120
        MetricVerdict(
            "jitter-buffer delay",
            snapshot.jitterBufferMeanMillis,
            "ms",
            snapshot.jitterBufferMeanMillis?.let { banded(it, excellent = 40.0, acceptable = 70.0, degraded = 120.0) },
        ),
        // >=32 / >=24 / >=16 / <16
        MetricVerdict(
            "Opus payload bitrate",
            snapshot.payloadBitrateKbps,
            "kbit/s",
            snapshot.payloadBitrateKbps?.let { bitrateTier(it) },
        ),
        // <=1s / <=2 / <=4 / >4
        MetricVerdict(
            "call setup",
            snapshot.setupSeconds,
            "s",
            snapshot.setupSeconds?.let { banded(it, excellent = 1.0, acceptable = 2.0, degraded = 4.0) },
        ),
    )

    /** Worst tier reached by any measured metric, or null if nothing was measured. */
    fun worstTier(snapshot: CallQualitySnapshot): QualityTier? =
        classify(snapshot).mapNotNull { it.tier }.maxByOrNull { it.ordinal }

    /**
     * Only FAIL_CLEAN_NETWORK counts as failing; unmeasured metrics have a null tier, and the ==
     * true comparison drops them.
     */
    fun failing(snapshot: CallQualitySnapshot): List<MetricVerdict> =
        classify(snapshot).filter { it.tier?.isFailing == true }

    /** Names of the metrics that have no value in this snapshot. */
    fun unmeasured(snapshot: CallQualitySnapshot): List<String> =
        classify(snapshot).filter { !it.measured }.map { it.metric }

    /**
     * Bounds are checked from best to worst, so the first one met wins. A round-trip time of 180
     * misses 100, meets 180 and is ACCEPTABLE, while 180.1 falls to DEGRADED. NaN fails every
     * comparison and lands in FAIL_CLEAN_NETWORK.
     */
    private fun banded(value: Double, excellent: Double, acceptable: Double, degraded: Double): QualityTier = when {
        value <= excellent -> QualityTier.EXCELLENT
        value <= acceptable -> QualityTier.ACCEPTABLE
        value <= degraded -> QualityTier.DEGRADED
        else -> QualityTier.FAIL_CLEAN_NETWORK
    }

    // Descending bands: >=32 / >=24 / >=16 / <16, so the comparison reads backwards relative to
    // banded(): for bitrate, higher is better.
    private fun bitrateTier(kbps: Double): QualityTier = when {
        // Lower bounds are inclusive: 24.0 kbit/s is ACCEPTABLE, while 23.9 falls to DEGRADED.
        kbps >= 32.0 -> QualityTier.EXCELLENT
        kbps >= 24.0 -> QualityTier.ACCEPTABLE
        kbps >= 16.0 -> QualityTier.DEGRADED
        else -> QualityTier.FAIL_CLEAN_NETWORK
    }
}
