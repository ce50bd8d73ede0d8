/*
 * Mixes generated tone markers into seeded Gaussian noise, converts the mix to 16-bit PCM and
 * streams it through ToneStreamDetector in fixed chunks. Each marker must be reported once, near
 * its onset time and well above the noise floor. A marker scaled to 0.02 in silence must not be
 * reported at all.
 */
package com.belritec.poc.core.latency

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToneStreamDetectorTest {
    private val spec = ToneSpec()
    private val detector = ToneDetector(spec)
    private val marker = ToneGenerator.generate(spec)

    /** [onsets] markers scaled by [gain] in 48 kHz audio, fed in odd-sized chunks as capture would be. */
    private fun detect(onsets: List<Int>, gain: Double, noise: Double): List<StreamDetection> {
        // A fixed seed keeps the noise, and so the detections, the same on every run.
        val random = Random(7)
        // The buffer runs 24 000 samples past the end of the last marker, so the whole marker is
        // fed. Noise is a fraction of 16-bit full scale.
        val audio = DoubleArray(onsets.max() + marker.size + 24_000) { random.nextGaussian() * noise * 32_767 }
        for (onset in onsets) marker.forEachIndexed { i, s -> audio[onset + i] += s * gain }
        val pcm = ShortArray(audio.size) { audio[it].toInt().coerceIn(-32_768, 32_767).toShort() }
        val stream = ToneStreamDetector(spec, detector)
        // 441-sample chunks do not line up with the marker onsets. mapNotNull keeps only the
        // chunks whose offer returned a detection.
        return pcm.asList().chunked(441).mapNotNull { stream.offer(it.toShortArray()) }
    }

    @Test
    fun findsEachMarkerOnceAtItsOnsetAmidNoiseAndNothingBelowTheFloor() {
        val onsets = listOf(30_000, 48_000)
        val found = detect(onsets, gain = 1.0, noise = 0.03)
        assertEquals(2, found.size)
        // Detections pair with onsets in order. Onsets 30 000 and 48 000 at 48 kHz are expected at
        // 625 ms and 1 000 ms of stream time, within the detector's resolution.
        found.zip(onsets).forEach { (detection, onset) ->
            assertEquals(onset * 1000.0 / spec.sampleRateHz, detection.streamMillis, detector.resolutionMillis)
            assertTrue("${detection.signalToFloor}", detection.signalToFloor > 10.0)
        }
        // A marker at half the 0.02 floor (ToneGenerator peaks at 0.5 of full scale).
        assertEquals(emptyList<StreamDetection>(), detect(listOf(30_000), gain = 0.02, noise = 0.0))
    }
}
