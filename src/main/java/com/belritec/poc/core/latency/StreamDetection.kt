package com.belritec.poc.core.latency

/**
 * A marker found in a captured stream.
 *
 * @property streamMillis the marker's onset on the stream's clock: milliseconds of audio
 *   offered since the detector was last reset.
 * @property signalToFloor the marker's magnitude divided by the detection floor.
 */
data class StreamDetection(val streamMillis: Double, val signalToFloor: Double)
