/*
 * Tests SdpAudio on hand-built SDP. applyOpusPolicy rewrites the audio section so that Opus is its
 * only codec, with fixed fmtp parameters and a 20 ms ptime. checkOpus reads an SDP and names each
 * deviation from that policy. The video section appended to most inputs must come through
 * unchanged, and a compliant input or one without Opus is returned as it is. An Opus section with
 * no fmtp or ptime gets both inserted right after its rtpmap line.
 */
package com.belritec.poc.core.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SdpAudioTest {
    /**
     * SDP lines end in CRLF, the last one included, so expected and actual strings compare
     * exactly.
     */
    private fun sdp(vararg lines: String) = lines.joinToString("\r\n", postfix = "\r\n")

    /**
     * Its own rtcp-fb line for 96 must survive, showing that payload-type cleanup stays inside the
     * audio section.
     */
    private val video = arrayOf("m=video 9 UDP/TLS/RTP/SAVPF 96", "a=mid:1", "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack")

    @Test
    fun policyKeepsOnlyOpusInTheAudioSectionAndLeavesCompliantSdpAlone() {
        val offer = sdp(
            "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 9 0 8 110", "c=IN IP4 0.0.0.0", "a=mid:0", "a=sendrecv",
            "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc", "a=rtcp-fb:* ccm fir", "a=fmtp:111 minptime=10;useinbandfec=1",
            "a=rtpmap:9 G722/8000", "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000",
            "a=rtpmap:110 telephone-event/48000", "a=fmtp:110 0-15", "a=rtcp-fb:110 nack", *video,
        )
        // The m=audio list keeps 111 only. The rtpmap, fmtp and rtcp-fb lines for 9, 0, 8 and 110
        // are removed, while the wildcard rtcp-fb:* stays. The existing Opus fmtp keeps its
        // parameters and gets usedtx, stereo, sprop-stereo and maxaveragebitrate appended in that
        // order. a=ptime:20 then follows before the video m-line.
        val applied = SdpAudio.applyOpusPolicy(offer)
        assertEquals(
            sdp(
                "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
                "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0", "a=sendrecv",
                "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc", "a=rtcp-fb:* ccm fir",
                "a=fmtp:111 minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=32000",
                "a=ptime:20", *video,
            ),
            applied,
        )
        assertTrue(SdpAudio.checkOpus(applied).compliant)
        // Applying the policy to its own output changes nothing.
        assertEquals(applied, SdpAudio.applyOpusPolicy(applied))

        // Compliant as written elsewhere (a higher bitrate, ptime before the codec): untouched.
        val compliant = sdp(
            "v=0", "m=audio 9 RTP/AVP 96", "a=ptime:20", "a=rtpmap:96 OPUS/48000/2",
            "a=fmtp:96 maxaveragebitrate=40000;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0", *video,
        )
        // Upper-case OPUS, a 40 000 bitrate above the 32 000 minimum, and ptime placed before the
        // rtpmap are all accepted, so the input is returned unchanged.
        assertEquals(compliant, SdpAudio.applyOpusPolicy(compliant))
        // Opus without fmtp or ptime gets both after its rtpmap.
        assertEquals(
            sdp("m=audio 9 RTP/AVP 111", "a=rtpmap:111 opus/48000/2",
                "a=fmtp:111 useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=32000", "a=ptime:20"),
            SdpAudio.applyOpusPolicy(sdp("m=audio 9 RTP/AVP 0 111", "a=rtpmap:0 PCMU/8000", "a=rtpmap:111 opus/48000/2")),
        )
        // Nothing to keep without Opus.
        val noOpus = sdp("v=0", "m=audio 9 RTP/AVP 0", "a=rtpmap:0 PCMU/8000")
        // With no Opus there is nothing to keep, so the PCMU-only offer is left alone rather than
        // emptied.
        assertEquals(noOpus, SdpAudio.applyOpusPolicy(noOpus))
    }

    @Test
    fun checkOpusReadsTheAnswerAndNamesEachDeviation() {
        // Reads back the policy's own output. The rtpmap gives PT 111, 48 kHz and 2 channels; FEC
        // is on, DTX and stereo are off, ptime is 20, the bitrate is 32 000, and there are no
        // problems.
        val good = SdpAudio.checkOpus(SdpAudio.applyOpusPolicy(sdp("v=0", "m=audio 9 RTP/AVP 111 0", "a=rtpmap:111 opus/48000/2", "a=rtpmap:0 PCMU/8000")))
        assertEquals(
            OpusCompliance(
                opusPresent = true, opusPreferred = true, payloadType = 111, clockRate = 48000, channels = 2,
                inbandFecEnabled = true, dtxEnabled = false, stereoRequested = false, ptime = 20,
                maxAverageBitrate = 32000, actualPreferredCodec = "opus", problems = emptyList(),
            ),
            good,
        )

        // PCMU is listed first, and Opus under payload type 109 has FEC off, DTX on, stereo, a 40
        // ms ptime and a 16 000 bitrate.
        val bad = SdpAudio.checkOpus(
            sdp(
                "v=0", "m=audio 9 RTP/AVP 0 109", "a=rtpmap:0 PCMU/8000", "a=rtpmap:109 opus/48000/2",
                "a=fmtp:109 useinbandfec=0;usedtx=1;stereo=1;maxaveragebitrate=16000", "a=ptime:40",
            ),
        )
        assertFalse(bad.compliant)
        assertTrue(bad.opusPresent && !bad.opusPreferred && bad.dtxEnabled && bad.stereoRequested && !bad.inbandFecEnabled)
        assertEquals(listOf(109, 40, 16000, "PCMU"), listOf(bad.payloadType, bad.ptime, bad.maxAverageBitrate, bad.actualPreferredCodec))
        // The problems come in this order, and the first one names the codec preferred instead.
        assertEquals(
            listOf(
                "Opus not first (PCMU preferred)", "in-band FEC off", "DTX on", "stereo", "ptime 40 ms, not 20",
                "maxaveragebitrate 16000 below 32000",
            ),
            bad.problems,
        )

        // Without Opus, the preferred codec is still reported from the first payload type on the
        // m-line.
        val none = SdpAudio.checkOpus(sdp("v=0", "m=audio 9 RTP/AVP 0", "a=rtpmap:0 PCMU/8000"))
        assertEquals(listOf("no Opus in the audio section"), none.problems)
        assertEquals("PCMU", none.actualPreferredCodec)
    }
}
