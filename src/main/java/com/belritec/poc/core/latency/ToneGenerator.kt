package com.belritec.poc.core.latency

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Generates the latency marker as 16-bit mono PCM.
 *
 * The burst fades in and out over [RAMP_MILLIS] with a raised-cosine ramp: a sine
 * switched on or off at full level clicks, and a click is broadband energy that
 * other detectors (and listeners) would hear.
 */
object ToneGenerator {

    /** The marker's peak level, as a fraction of full scale; headroom against clipping downstream. */
    private const val AMPLITUDE = 0.5

    /** The length of each fade. */
    private const val RAMP_MILLIS = 5

    fun generate(spec: ToneSpec): ShortArray {
        val count = (spec.sampleRateHz.toLong() * spec.durationMillis / 1000).toInt()
        // Each ramp takes at most half the burst, so a very short marker still rises and falls.
        val ramp = min(spec.sampleRateHz * RAMP_MILLIS / 1000, count / 2)
        val step = 2.0 * PI * spec.frequencyHz / spec.sampleRateHz
        return ShortArray(count) { n ->
            val fromEdge = min(n, count - 1 - n)
            val envelope = if (fromEdge < ramp) 0.5 - 0.5 * cos(PI * fromEdge / ramp) else 1.0
            (AMPLITUDE * envelope * sin(step * n) * Short.MAX_VALUE).roundToInt().toShort()
        }
    }
}
