/*
 * Describes one RTP payload format entry.
 */
package com.belritec.poc.core.media

data class RtpCodec(
    val payloadType: Int,
    val encodingName: String,
    val clockRate: Int,
    val channels: Int?,
) {
    /**
     * Case-insensitive, so "OPUS" also counts.
     */
    val isOpus: Boolean
        get() = encodingName.equals("opus", ignoreCase = true)
}
