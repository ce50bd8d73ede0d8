package com.belritec.poc.core.telemetry

import kotlin.math.ceil

/**
 * Per-interval jitter-buffer delay from the cumulative counters
 *
 *     delay_ms = Δjitter-buffer-delay / Δjitter-buffer-emitted-count * 1000
 *
 * Every interval between two samples becomes one weight-1 sample for the percentiles.
 *
 * ## Resets
 * When either counter goes backwards the stream has restarted; that pair is dropped and counted
 * in [streamResets].
 *
 * ## Unmeasurable
 * When Δemitted is zero the delay is undefined, so the interval is skipped and counted in
 * [emptyIntervals].
 *
 * Not synchronized.
 */
class JitterBufferDelay {

    /**
     * This is the baseline the next interval is measured from; it stays null until the first
     * sample arrives.
     */
    private var previous: JitterBufferCounters? = null

    /**
     * Each entry is one interval's delay in milliseconds, kept unsorted in arrival order and never
     * cleared.
     */
    private val intervals = mutableListOf<Double>()

    /** Stream restarts (a counter went backwards). */
    var streamResets = 0
        private set

    /** Intervals in which nothing was emitted, hence no delay could be computed. */
    var emptyIntervals = 0
        private set

    /**
     * Accept the next sample. Returns this interval's delay in milliseconds, or null when no
     * reading was possible.
     *
     * A sample older than the previous one is discarded and the previous baseline is kept.
     */
    fun add(sample: JitterBufferCounters): Double? {
        val prev = previous
        previous = sample
        // The first sample only sets the baseline and yields no reading.
        if (prev == null) return null

        // A timestamp equal to the previous one is not treated as out of order and is processed
        // normally.
        if (sample.timestampMillis < prev.timestampMillis) {
            // Out-of-order delivery, not a restart. Keep the baseline.
            previous = prev
            return null
        }

        // A restart is counted even when only one of the two counters dropped.
        if (sample.jitterBufferEmittedCount < prev.jitterBufferEmittedCount ||
            sample.jitterBufferDelaySeconds < prev.jitterBufferDelaySeconds
        ) {
            streamResets++
            // `previous` now holds this sample, so the next one is measured from the restarted counters.
            return null
        }

        // Example: the delay counter rising by 0.5 s while 25 frames are emitted gives 0.5 / 25 *
        // 1000 = 20 ms.
        val dEmitted = sample.jitterBufferEmittedCount - prev.jitterBufferEmittedCount
        // An empty interval still advances the baseline, so the next interval starts from this
        // sample.
        if (dEmitted == 0L) {
            emptyIntervals++
            return null
        }

        return ((sample.jitterBufferDelaySeconds - prev.jitterBufferDelaySeconds) / dEmitted * 1000.0)
            .also { intervals.add(it) }
    }

    /** Intervals that yielded a delay, i.e. the sample count the percentiles below are taken over. */
    fun measuredIntervalCount(): Int = intervals.size

    /**
     * Nearest-rank percentile over the intervals measured so far. null, never zero, when none were.
     */
    fun percentileMillis(percentile: Int): Double? {
        require(percentile in 1..100) { "percentile must be 1..100" }
        if (intervals.isEmpty()) return null
        val sorted = intervals.sorted()
        // The rank is 1-based. With 10 samples, p95 gives ceil(9.5) = 10, the largest value, and
        // p50 gives 5. The coercion protects against floating-point overshoot.
        val rank = ceil(percentile / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    fun p50Millis(): Double? = percentileMillis(50)

    fun p95Millis(): Double? = percentileMillis(95)

    /**
     * Like the percentiles, this is null rather than zero when no interval has been measured yet.
     */
    fun maxMillis(): Double? = intervals.maxOrNull()
}
