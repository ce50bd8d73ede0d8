package com.belritec.poc.core.latency

/**
 * One measured round trip together with the signal-to-floor values of both sides.
 */
data class RoundTrip(
    /** Round-trip time, in milliseconds; must not be negative. */
    val roundTripMillis: Double,
    /** The local side's signal-to-floor value. */
    val localSignalToFloor: Double,
    /** The remote side's signal-to-floor value. */
    val remoteSignalToFloor: Double,
) {

    init {
        // Zero is allowed; a negative value throws IllegalArgumentException at construction, so no
        // RoundTrip holds one.
        require(roundTripMillis >= 0.0) { "roundTripMillis must not be negative" }
    }
}
