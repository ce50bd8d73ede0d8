package com.belritec.poc.core.latency

import kotlin.math.max

/**
 * Finds the onsets of markers in captured audio offered in chunks of any size.
 *
 * Windows of [ToneDetector.window] samples are scored every quarter window. The first
 * window whose magnitude reaches [DETECTION_FLOOR] places the onset within its last
 * step; the detection is reported once a whole window past that onset has been seen,
 * so its signal-to-floor is the marker's level rather than the level of its fade-in.
 * A marker is reported once, and the next one only after the magnitude has fallen
 * below half the floor.
 */
class ToneStreamDetector(private val spec: ToneSpec, private val detector: ToneDetector) {

    private enum class State { LISTENING, CONFIRMING, IN_TONE }

    private val window = detector.window
    private val hop = max(1, window / STEPS_PER_WINDOW)

    // The samples not yet behind the next window, starting at absolute index bufferStart.
    private var buffer = ShortArray(0)
    private var bufferStart = 0L
    private var seen = 0L
    private var nextWindow = 0L

    private var state = State.LISTENING
    private var onsetSample = 0L
    private var peak = 0.0

    /**
     * Take the next captured samples. Returns the detection of a marker whose onset
     * was confirmed by these samples, or null.
     */
    fun offer(samples: ShortArray): StreamDetection? {
        buffer += samples
        seen += samples.size
        var found: StreamDetection? = null
        while (nextWindow + window <= seen) {
            val magnitude = detector.magnitudeAt(buffer, (nextWindow - bufferStart).toInt())
            // A single chunk long enough to hold two markers reports the first; chunks of
            // captured audio are far shorter than a marker and the gap after it.
            val detection = score(nextWindow, magnitude)
            if (found == null) found = detection
            nextWindow += hop
        }
        val consumed = (nextWindow - bufferStart).toInt()
        buffer = buffer.copyOfRange(consumed, buffer.size)
        bufferStart = nextWindow
        return found
    }

    /** The length of audio offered since the last reset, in milliseconds. */
    fun millisSeen(): Double = seen * 1000.0 / spec.sampleRateHz

    /** Start a fresh stream: the clock returns to zero and nothing is pending. */
    fun reset() {
        buffer = ShortArray(0)
        bufferStart = 0L
        seen = 0L
        nextWindow = 0L
        state = State.LISTENING
        onsetSample = 0L
        peak = 0.0
    }

    private fun score(start: Long, magnitude: Double): StreamDetection? {
        when (state) {
            State.LISTENING -> if (magnitude >= DETECTION_FLOOR) {
                // The window one step earlier stayed under the floor, so the marker began
                // in this window's last step; the middle of that step is the estimate.
                onsetSample = start + window - hop / 2
                peak = magnitude
                state = State.CONFIRMING
            }

            State.CONFIRMING -> {
                peak = max(peak, magnitude)
                if (magnitude < RELEASE) {
                    // Gone before a whole window of it was heard: a burst of noise, not a marker.
                    state = State.LISTENING
                } else if (start >= onsetSample) {
                    state = State.IN_TONE
                    return StreamDetection(onsetSample * 1000.0 / spec.sampleRateHz, peak / DETECTION_FLOOR)
                }
            }

            State.IN_TONE -> if (magnitude < RELEASE) state = State.LISTENING
        }
        return null
    }

    private companion object {
        /** The magnitude, as a fraction of full scale, a marker must reach to count as heard. */
        const val DETECTION_FLOOR = 0.02

        /** A marker has ended once its magnitude falls below this; the gap keeps a fade from re-triggering. */
        const val RELEASE = DETECTION_FLOOR / 2

        /** Windows are scored this many times per window length. */
        const val STEPS_PER_WINDOW = 4
    }
}
