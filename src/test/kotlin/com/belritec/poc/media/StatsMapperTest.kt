/*
 * Feeds StatsMapper.map hand-built RTCStatsReport objects and checks what it derives: the ICE
 * route from the chosen candidate pair, the negotiated audio codec, RTP packet counts, jitter,
 * round-trip time and concealment fraction. The helpers build entries with WebRTC stats type names
 * and member keys. A fixed set of host, srflx and relay candidates on both sides is included in
 * every report, and pairs refer to those candidates by id.
 */
package com.belritec.poc.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class StatsMapperTest {
    private fun stats(type: String, id: String, vararg members: Pair<String, Any>) = RTCStats(0L, type, id, mapOf(*members))

    /**
     * Entries are keyed by id, because pairs find their candidates and RTP entries find their
     * codecs by id.
     */
    private fun report(vararg stats: RTCStats) = StatsMapper.map(RTCStatsReport(0L, stats.associateBy { it.id }), 1_000L)

    private val candidates = listOf("host", "srflx", "relay").flatMap { type ->
        listOf(stats("local-candidate", "L-$type", "candidateType" to type), stats("remote-candidate", "R-$type", "candidateType" to type))
    }.toTypedArray()

    /**
     * A pair's id is built from its two candidate types, so two pairs with the same ends would
     * share one key in the report.
     */
    private fun pair(local: String, remote: String, vararg members: Pair<String, Any>) =
        stats("candidate-pair", "P-$local-$remote", "localCandidateId" to "L-$local", "remoteCandidateId" to "R-$remote", *members)

    @Test
    fun selectedPairFollowsTheFallbackOrderAndRelayOnEitherSideIsRelay() {
        val succeeded = pair("srflx", "srflx", "state" to "succeeded")
        val nominated = pair("host", "relay", "state" to "succeeded", "nominated" to true, "currentRoundTripTime" to 0.025)
        // One pair for each step of the fallback order: a selected pair wins over a nominated
        // succeeded pair, which wins over a merely succeeded one.
        val selected = pair("relay", "host", "selected" to true)

        report(*candidates, succeeded, nominated, selected).run {
            assertEquals(listOf(IceRoute.RELAY, IceRoute.RELAY, IceRoute.HOST), listOf(iceRoute, iceLocal, iceRemote))
            // The selected relay-host pair is chosen; it carries no round-trip time, so the
            // nominated pair's 25 ms is not borrowed.
            assertNull(snapshot.roundTripTimeMillis)
        }
        report(*candidates, succeeded, nominated).run {
            // The peer's relay makes the route RELAY although our own hop is a host one.
            assertEquals(listOf(IceRoute.RELAY, IceRoute.HOST, IceRoute.RELAY), listOf(iceRoute, iceLocal, iceRemote))
            // currentRoundTripTime is in seconds, so 0.025 s maps to 25.0 ms.
            assertEquals(25.0, snapshot.roundTripTimeMillis!!, 1e-9)
        }
        // A nominated pair still in progress is passed over in favour of the succeeded srflx pair.
        report(*candidates, succeeded, pair("host", "host", "state" to "in-progress", "nominated" to true)).run {
            assertEquals(listOf(IceRoute.SERVER_REFLEXIVE, IceRoute.SERVER_REFLEXIVE, IceRoute.SERVER_REFLEXIVE), listOf(iceRoute, iceLocal, iceRemote))
        }
        report(*candidates, pair("host", "host", "state" to "failed")).run {
            // A failed pair on its own gives no route on any side.
            assertEquals(listOf(null, null, null), listOf(iceRoute, iceLocal, iceRemote))
        }
    }

    @Test
    fun codecComesFromInboundThenOutboundAndConcealmentFromSamples() {
        val opus = stats("codec", "C111", "mimeType" to "audio/opus")
        val pcmu = stats("codec", "C0", "mimeType" to "audio/PCMU")
        val inbound = stats(
            "inbound-rtp", "IN", "kind" to "audio", "codecId" to "C111", "packetsReceived" to 990L, "packetsLost" to 10,
            "concealedSamples" to 480L, "totalSamplesReceived" to 48_000L, "jitter" to 0.012,
        )
        // The codec is found through the RTP entry's codecId, and the codec name is the subtype of
        // its mime type.
        val outbound = stats("outbound-rtp", "OUT", "mediaType" to "audio", "codecId" to "C0")

        report(opus, pcmu, inbound, outbound).run {
            assertEquals("opus", negotiatedCodec)
            // 480 concealed out of 48 000 received samples gives 0.01.
            assertEquals(0.01, concealmentFraction!!, 1e-12)
            // packetsLost is given as an Int and comes back as the Long 10.
            assertEquals(990L to 10L, rtp!!.let { it.packetsReceived to it.packetsLost })
            // Jitter of 0.012 s maps to 12 ms.
            assertEquals(12.0, snapshot.jitterMillis!!, 1e-9)
        }
        // Without an inbound codecId the codec falls back to the outbound entry's PCMU; zero
        // received samples give no fraction rather than a division, and missing packet counts give
        // no rtp.
        report(opus, pcmu, stats("inbound-rtp", "IN", "kind" to "audio", "totalSamplesReceived" to 0L, "concealedSamples" to 0L), outbound).run {
            assertEquals("PCMU", negotiatedCodec)
            assertNull(concealmentFraction)
            assertNull(rtp)
        }
        // A video entry is no audio entry.
        assertNull(report(opus, stats("inbound-rtp", "IN", "kind" to "video", "codecId" to "C111")).negotiatedCodec)
    }
}
