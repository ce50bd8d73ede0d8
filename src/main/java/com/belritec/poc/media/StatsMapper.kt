/*
 * Turns one WebRTC stats report into a StatsSample by picking the first audio inbound-rtp and
 * outbound-rtp entries, the chosen candidate pair and that pair's two candidates, then deriving
 * RTP and jitter-buffer counters, jitter and round-trip time in milliseconds, a concealment ratio,
 * ICE routes and the codec name. The object keeps no state, so each call depends only on its
 * report and timestamp. Every lookup is a linear scan over the report's values, and audioBytes
 * reads the raw byte counters on its own.
 */
package com.belritec.poc.media

import com.belritec.poc.core.telemetry.CallQualitySnapshot
import com.belritec.poc.core.telemetry.JitterBufferCounters
import com.belritec.poc.core.telemetry.RtpCounters
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * Maps a raw [RTCStatsReport] from `PeerConnection.getStats()` into the normalised [StatsSample].
 */
internal object StatsMapper {

    fun map(report: RTCStatsReport, timestampMillis: Long): StatsSample {
        val all: Collection<RTCStats> = report.statsMap.values

        // Only the first match is used, so with several audio streams the others are ignored.
        val inboundAudio = all.firstOrNull { it.type == "inbound-rtp" && it.isAudio() }
        val outboundAudio = all.firstOrNull { it.type == "outbound-rtp" && it.isAudio() }
        val selectedPair = selectedCandidatePair(all)
        // A pair whose candidate id is missing or not a String matches nothing, which leaves that
        // candidate and its route type null.
        val localCandidate = selectedPair?.let { pair ->
            all.firstOrNull { it.id == pair.members["localCandidateId"] as? String }
        }
        val remoteCandidate = selectedPair?.let { pair ->
            all.firstOrNull { it.id == pair.members["remoteCandidateId"] as? String }
        }

        // Both counters must be present; negative values are clamped to zero before they are
        // stored.
        val rtp = if (inboundAudio != null) {
            val received = inboundAudio.long("packetsReceived")
            val lost = inboundAudio.long("packetsLost")
            if (received != null && lost != null) {
                RtpCounters(timestampMillis, received.coerceAtLeast(0), lost.coerceAtLeast(0))
            } else {
                null
            }
        } else {
            null
        }

        // Built only when both the delay sum and the emitted count are present, each clamped to be
        // non-negative.
        val jitterBuffer = if (inboundAudio != null) {
            val delay = inboundAudio.double("jitterBufferDelay")
            val emitted = inboundAudio.long("jitterBufferEmittedCount")
            if (delay != null && emitted != null) {
                JitterBufferCounters(timestampMillis, delay.coerceAtLeast(0.0), emitted.coerceAtLeast(0))
            } else {
                null
            }
        } else {
            null
        }

        // Stats report seconds, so 0.012 becomes 12.0 ms; the round-trip time below uses the same
        // conversion.
        val jitterMillis = inboundAudio?.double("jitter")?.times(1000.0)
        val rttMillis = selectedPair?.double("currentRoundTripTime")?.times(1000.0)

        val concealedSamples = inboundAudio?.long("concealedSamples")
        val totalSamples = inboundAudio?.long("totalSamplesReceived")
        // For example, 480 concealed of 48000 received gives 0.01; a total of zero yields null
        // instead of a division by zero.
        val concealmentFraction = if (concealedSamples != null && totalSamples != null && totalSamples > 0) {
            concealedSamples.toDouble() / totalSamples
        } else {
            null
        }

        // Route splits: localRoute = our local candidate, remoteRoute = the peer's local candidate.
        // If ANY hop relayed, `iceRoute` reports RELAY.
        val localRoute = selectedPair?.let { IceRoute.of(localCandidate?.members?.get("candidateType") as? String) }
        val remoteRoute = selectedPair?.let { IceRoute.of(remoteCandidate?.members?.get("candidateType") as? String) }
        // Null without a pair; local host with remote relay gives RELAY, otherwise the local route
        // is reported.
        val iceRoute = selectedPair?.let {
            if (localRoute?.isRelayed == true || remoteRoute?.isRelayed == true) {
                IceRoute.RELAY
            } else {
                localRoute
            }
        }

        return StatsSample(
            timestampMillis = timestampMillis,
            rtp = rtp,
            jitterBuffer = jitterBuffer,
            snapshot = CallQualitySnapshot(
                roundTripTimeMillis = rttMillis,
                jitterMillis = jitterMillis,
            ),
            negotiatedCodec = codecName(all, inboundAudio, outboundAudio),
            iceRoute = iceRoute,
            iceLocal = localRoute,
            iceRemote = remoteRoute,
            concealmentFraction = concealmentFraction,
        )
    }

    /**
     * Reads the raw cumulative bytesSent / bytesReceived counters of the audio outbound/inbound RTP
     * entries of a stats report; either is null when absent.
     */
    fun audioBytes(report: RTCStatsReport): Pair<Long?, Long?> {
        val all: Collection<RTCStats> = report.statsMap.values
        val bytesSent = all.firstOrNull { it.type == "outbound-rtp" && it.isAudio() }?.long("bytesSent")
        val bytesReceived = all.firstOrNull { it.type == "inbound-rtp" && it.isAudio() }?.long("bytesReceived")
        return bytesSent to bytesReceived
    }

    private fun selectedCandidatePair(stats: Collection<RTCStats>): RTCStats? {
        val pairs = stats.filter { it.type == "candidate-pair" }
        // Prefers the pair flagged selected, then a nominated succeeded pair, then any succeeded
        // pair, and returns null if none fits.
        return pairs.firstOrNull { it.members["selected"] == true }
            ?: pairs.firstOrNull { it.members["nominated"] == true && it.members["state"] == "succeeded" }
            ?: pairs.firstOrNull { it.members["state"] == "succeeded" }
    }

    private fun codecName(
        stats: Collection<RTCStats>,
        inboundAudio: RTCStats?,
        outboundAudio: RTCStats?,
    ): String? {
        // The inbound stream's codec wins; with no usable id on either stream the function returns
        // null at once.
        val codecId = (inboundAudio?.members?.get("codecId") as? String)
            ?: (outboundAudio?.members?.get("codecId") as? String)
            ?: return null
        val codec = stats.firstOrNull { it.id == codecId }
        val mimeType = codec?.members?.get("mimeType") as? String
        // "audio/opus" becomes "opus"; a mime type without a slash is returned whole.
        return mimeType?.substringAfter('/', mimeType)
    }

    /**
     * Either member name counts, so entries using kind or mediaType are both recognised.
     */
    private fun RTCStats.isAudio(): Boolean =
        members["kind"] == "audio" || members["mediaType"] == "audio"

    /**
     * Any numeric type is accepted and fractions are truncated; a missing or non-numeric value
     * gives null.
     */
    private fun RTCStats.long(key: String): Long? = (members[key] as? Number)?.toLong()

    private fun RTCStats.double(key: String): Double? = (members[key] as? Number)?.toDouble()
}
