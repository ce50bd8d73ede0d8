package com.belritec.poc.media

import com.belritec.poc.core.telemetry.CallQualitySnapshot
import com.belritec.poc.core.telemetry.JitterBufferCounters
import com.belritec.poc.core.telemetry.RtpCounters

/**
 * One normalised WebRTC stats snapshot, built by [StatsMapper]. A null field means the underlying
 * stat is absent for this report.
 */
data class StatsSample(
    val timestampMillis: Long,
    val rtp: RtpCounters?,
    val jitterBuffer: JitterBufferCounters?,
    val snapshot: CallQualitySnapshot,
    val negotiatedCodec: String?,
    val iceRoute: IceRoute?,
    /** How OUR first hop attaches (our local candidate of the selected pair). */
    val iceLocal: IceRoute?,
    /** How the PEER reaches us (the peer's local candidate of the selected pair). */
    val iceRemote: IceRoute?,
    /** Concealed/total received-samples ratio; null if not reported. */
    val concealmentFraction: Double?,
)
