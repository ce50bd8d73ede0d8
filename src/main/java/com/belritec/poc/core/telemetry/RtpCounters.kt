package com.belritec.poc.core.telemetry

/**
 * One sample of the cumulative RTP counters of an inbound stream.
 *
 * [packetsExpected] is derived from the cumulative counters, so its delta is exact for any pair of
 * samples no matter how long — or irregularly — they are spaced. That is what [RollingLoss] builds on.
 */
data class RtpCounters(
    val timestampMillis: Long,
    val packetsReceived: Long,
    val packetsLost: Long,
) {
    init {
        // Both counters are non-negative, so packetsExpected is too, barring overflow.
        require(packetsReceived >= 0) { "packetsReceived must not be negative" }
        require(packetsLost >= 0) { "packetsLost must not be negative" }
    }

    /** Packets expected on this stream: everything received plus everything lost. */
    val packetsExpected: Long get() = packetsReceived + packetsLost
}
