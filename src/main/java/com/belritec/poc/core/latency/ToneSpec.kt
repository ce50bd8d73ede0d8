package com.belritec.poc.core.latency

/**
 * The latency marker: a short sine burst both phones generate and listen for.
 *
 * The defaults are the figures `CallController` carries to the far phone in its
 * `LatencyModeStart`, so both ends look for the same marker.
 */
data class ToneSpec(
    /** The marker's frequency, in Hz. */
    val frequencyHz: Double = 1_000.0,
    /** The marker's length, in milliseconds, ramps included. */
    val durationMillis: Int = 120,
    /** The PCM rate the marker is generated and detected at, in Hz. */
    val sampleRateHz: Int = 48_000,
) {
    init {
        require(sampleRateHz > 0) { "sampleRateHz must be positive" }
        require(durationMillis > 0) { "durationMillis must be positive" }
        // At or above Nyquist the marker would alias onto another frequency.
        require(frequencyHz > 0.0 && frequencyHz < sampleRateHz / 2.0) {
            "frequencyHz must lie between 0 and half the sample rate"
        }
    }
}
