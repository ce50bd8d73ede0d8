package com.belritec.poc.core.telemetry

/**
 * One sample of the cumulative jitter-buffer counters, taken at [timestampMillis].
 */
data class JitterBufferCounters(
    val timestampMillis: Long,
    val jitterBufferDelaySeconds: Double,
    val jitterBufferEmittedCount: Long,
) {
    /**
     * These checks make a negative delta possible only when the counters really went backwards
     * between samples, which the delay calculator treats as a restart.
     */
    init {
        require(jitterBufferDelaySeconds >= 0.0) { "jitterBufferDelaySeconds must not be negative" }
        require(jitterBufferEmittedCount >= 0) { "jitterBufferEmittedCount must not be negative" }
    }
}
