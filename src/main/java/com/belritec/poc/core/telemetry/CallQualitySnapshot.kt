package com.belritec.poc.core.telemetry

/**
 * One snapshot of the call-quality metrics.
 *
 * Every field is nullable: a metric nobody has measured yet is "unknown", never zero, and it is
 * left without a tier rather than passed.
 */
data class CallQualitySnapshot(
    /** Round-trip time, milliseconds. */
    val roundTripTimeMillis: Double? = null,
    /** RTP jitter, milliseconds. */
    val jitterMillis: Double? = null,
    /** Fraction of packets lost, 0..1. */
    val lossFraction: Double? = null,
    /** Mean jitter-buffer delay, milliseconds. */
    val jitterBufferMeanMillis: Double? = null,
    /** Opus payload bitrate, in kbit/s. */
    val payloadBitrateKbps: Double? = null,
    /** Call setup time, seconds. */
    val setupSeconds: Double? = null,
    /** Mouth-to-ear delay estimate, milliseconds. */
    val mouthToEarMillis: Double? = null,
)
