package com.belritec.poc.core.latency

/**
 * The outcome of a latency measurement.
 *
 * @property oneWayMedianMillis the median one-way figure, in ms, or null when nothing was measured.
 * @property oneWayP95Millis the 95th percentile one-way figure.
 * @property oneWayMinMillis the smallest one-way figure.
 * @property oneWayMaxMillis the largest one-way figure.
 * @property usableTrips how many round trips were used.
 * @property discardedTrips how many round trips were thrown away.
 * @property calibrationMillis the calibration value, or null when none was given.
 * @property resolutionMillis the clock resolution for this run.
 */
data class LatencyResult(
    val oneWayMedianMillis: Double?,
    val oneWayP95Millis: Double?,
    val oneWayMinMillis: Double?,
    val oneWayMaxMillis: Double?,
    val usableTrips: Int,
    val discardedTrips: Int,
    val calibrationMillis: Double?,
    val resolutionMillis: Double,
) {
    /** True when a median exists; a null median means unmeasured, not zero. */
    val measured: Boolean
        get() = oneWayMedianMillis != null

    /** Maps the one-way median onto latency tiers, or null when unmeasured. */
    fun tier(): String? {
        // Missing data yields null, never a tier, so "unmeasured" cannot be read as fast.
        val median = oneWayMedianMillis ?: return null
        return when {
            // Bounds are inclusive: a 120.0 ms median is "excellent" and 150.0 is "acceptable";
            // 250.1 is in the last tier.
            median <= 120.0 -> "excellent"
            median <= 150.0 -> "acceptable"
            median <= 250.0 -> "degraded"
            else -> "fail on a clean network"
        }
    }
}
