package com.belritec.poc.core.telemetry

/**
 * Rolling packet-loss fraction.
 *
 * Holds a short window of [RtpCounters] samples and derives the packet-loss fraction over *that
 * window*: the delta of lost packets over the delta of expected packets across the oldest and newest
 * samples. Because it works from cumulative counters rather than a per-interval figure, it stays
 * correct when samples arrive at irregular intervals.
 *
 * When the counters do jump *backwards*, the stream was torn down and rebuilt. Cumulative totals
 * cannot be folded across that boundary, so the old window is dropped and the new stream is scored
 * on its own.
 */
class RollingLoss(private val windowMillis: Long) {
    /**
     * Oldest sample first; the loss fraction is always taken between the first and last entries,
     * so order must stay by timestamp.
     */
    private val samples = ArrayDeque<RtpCounters>()

    /** How many times a cumulative counter was seen to decrease — i.e. the observed stream was rebuilt. */
    var streamResets: Int = 0
        private set

    init {
        require(windowMillis > 0) { "windowMillis must be positive" }
    }

    /**
     * Adds a sample. Samples arriving out of timestamp order are ignored; a sample whose counters have
     * gone *backwards* starts a fresh window instead, since that is a new stream rather than a renegade
     * late arrival.
     */
    fun add(sample: RtpCounters) {
        val newest = samples.lastOrNull()
        // A sample older than the newest is dropped; an equal timestamp is accepted and appended.
        if (newest != null && sample.timestampMillis < newest.timestampMillis) return
        // Reset check runs before appending, so the new sample becomes the sole start of a fresh
        // window.
        if (newest != null && sample.countersWentBackwardsFrom(newest)) {
            streamResets++
            samples.clear()
        }
        samples.addLast(sample)
        // Eviction is measured from the incoming sample's time, not wall-clock time.
        evictOlderThanWindow(sample.timestampMillis)
    }

    /**
     * Loss fraction in `0..1` across the current window, or `null` when there aren't two samples yet, or
     * when no packets advanced across the window (nothing to measure against).
     */
    fun lossFraction(): Double? {
        // One sample gives no delta, so there is nothing to divide.
        if (samples.size < TWO_SAMPLES) return null
        val oldest = samples.first()
        val newest = samples.last()
        val expectedDelta = newest.packetsExpected - oldest.packetsExpected
        // Zero expected packets would divide by zero; this also covers a window of identical
        // counters.
        if (expectedDelta <= 0) return null
        // Clamped at zero so a lost count that shrank between oldest and newest cannot yield a
        // negative fraction.
        val lostDelta = (newest.packetsLost - oldest.packetsLost).coerceAtLeast(0L)
        return (lostDelta.toDouble() / expectedDelta).coerceIn(0.0, 1.0)
    }

    /** [lossFraction] as a percentage, or `null` in the same cases. */
    fun lossPercent(): Double? = lossFraction()?.times(PERCENT)

    /** Milliseconds spanned by the current window. */
    fun spanMillis(): Long =
        if (samples.size < TWO_SAMPLES) 0L else samples.last().timestampMillis - samples.first().timestampMillis

    /** Number of samples currently inside the window. */
    fun sampleCount(): Int = samples.size

    /**
     * Keeps the window bounded: drops the oldest sample while its successor already lies at or before
     * the window start, so the *oldest* retained sample is at or just before the window start. Always
     * keeps two samples so a loss fraction is computable once a second sample arrives, however widely
     * spaced.
     */
    private fun evictOlderThanWindow(now: Long) {
        // Checks the second sample: with window 1000 and now 5000, the first is dropped only once
        // samples[1] is at or before 4000, so coverage never falls short of the window.
        while (samples.size > TWO_SAMPLES && now - samples[1].timestampMillis >= windowMillis) {
            samples.removeFirst()
        }
    }

    /** True when either cumulative counter is lower than in [other]. */
    private fun RtpCounters.countersWentBackwardsFrom(other: RtpCounters): Boolean =
        packetsReceived < other.packetsReceived || packetsLost < other.packetsLost

    private companion object {
        const val TWO_SAMPLES = 2
        const val PERCENT = 100.0
    }
}
