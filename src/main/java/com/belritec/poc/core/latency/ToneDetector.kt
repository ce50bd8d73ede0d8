package com.belritec.poc.core.latency

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Measures how much of the marker's frequency a stretch of 16-bit PCM holds.
 *
 * A Goertzel filter at [ToneSpec.frequencyHz] over a window of about [WINDOW_MILLIS],
 * trimmed to a whole number of the marker's cycles so the frequency falls on the
 * filter's bin and a steady marker reads the same wherever the window starts.
 */
class ToneDetector(spec: ToneSpec) {

    /** Samples per analysis window. */
    val window: Int

    /** The window's length in milliseconds: no onset can be placed finer than this. */
    val resolutionMillis: Double

    private val coefficient = 2.0 * cos(2.0 * PI * spec.frequencyHz / spec.sampleRateHz)

    init {
        val samplesPerCycle = spec.sampleRateHz / spec.frequencyHz
        val cycles = (WINDOW_MILLIS / 1000.0 * spec.frequencyHz).roundToInt().coerceAtLeast(1)
        window = (cycles * samplesPerCycle).roundToInt().coerceAtLeast(2)
        resolutionMillis = window * 1000.0 / spec.sampleRateHz
    }

    /**
     * The marker frequency's magnitude in the [window] samples starting at [index], as a
     * fraction of full scale: a full-scale sine at the marker's frequency reads about 1.0,
     * silence 0.0.
     */
    fun magnitudeAt(samples: ShortArray, index: Int): Double {
        require(index >= 0 && index + window <= samples.size) {
            "a window of $window samples at $index does not fit in ${samples.size}"
        }
        var previous = 0.0
        var beforePrevious = 0.0
        for (n in index until index + window) {
            val current = samples[n] / FULL_SCALE + coefficient * previous - beforePrevious
            beforePrevious = previous
            previous = current
        }
        val power = previous * previous + beforePrevious * beforePrevious -
            coefficient * previous * beforePrevious
        // A sine of amplitude A fills the bin to A * window / 2.
        return sqrt(power.coerceAtLeast(0.0)) * 2.0 / window
    }

    private companion object {
        /** About five milliseconds: fine enough to place an onset, long enough to reject noise. */
        const val WINDOW_MILLIS = 5.0

        const val FULL_SCALE = 32_768.0
    }
}
