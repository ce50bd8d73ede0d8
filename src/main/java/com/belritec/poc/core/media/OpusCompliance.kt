/*
 * Records the Opus parameters found during a negotiation check, plus a list of problem messages.
 */
package com.belritec.poc.core.media

data class OpusCompliance(
    val opusPresent: Boolean,
    val opusPreferred: Boolean,
    val payloadType: Int?,
    val clockRate: Int?,
    val channels: Int?,
    val inbandFecEnabled: Boolean,
    val dtxEnabled: Boolean,
    val stereoRequested: Boolean,
    val ptime: Int?,
    val maxAverageBitrate: Int?,
    val actualPreferredCodec: String?,
    val problems: List<String>,
) {
    /**
     * Computed from problems alone on each read, so every other field, even opusPresent, is
     * ignored.
     */
    val compliant: Boolean
        get() = problems.isEmpty()
}
