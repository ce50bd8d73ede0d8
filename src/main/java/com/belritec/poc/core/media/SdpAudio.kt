package com.belritec.poc.core.media

/**
 * The Opus-only audio policy: Opus the only payload of the audio m-section,
 * in-band FEC on, DTX off, mono, 20 ms frames and a maximum average bitrate inside
 * CallQuality's excellent payload band. [applyOpusPolicy] writes it into local SDP;
 * [checkOpus] reads how far any SDP departs from it.
 */
object SdpAudio {
    const val PTIME_MILLIS = 20

    /** CallQuality rates an Opus payload of 32 kbit/s or more EXCELLENT. */
    const val MAX_AVERAGE_BITRATE = 32_000

    /** The fmtp parameters the policy fixes; maxaveragebitrate is a floor (a higher one is kept). */
    private val FMTP_POLICY = linkedMapOf(
        "useinbandfec" to "1",
        "usedtx" to "0",
        "stereo" to "0",
        "sprop-stereo" to "0",
        "maxaveragebitrate" to "$MAX_AVERAGE_BITRATE",
    )

    /**
     * Rewrites the audio m-section to the policy; every other section and line is left as it is.
     * SDP without an audio section or without Opus is returned unchanged (nothing to keep).
     */
    fun applyOpusPolicy(sdp: String): String {
        val eol = if ("\r\n" in sdp) "\r\n" else "\n"
        val lines = sdp.split(eol)
        val range = audioSection(lines) ?: return sdp
        val section = lines.slice(range)
        val pt = rtpmaps(section).values.firstOrNull { it.isOpus }?.payloadType ?: return sdp
        val hasPtime = section.any { it.startsWith("a=ptime:") }
        val hasFmtp = section.any { it.startsWith("a=fmtp:$pt ") }
        val rewritten = section.drop(1).flatMap { line ->
            val codecLine = CODEC_LINE.find(line)?.groupValues?.get(1)?.toInt()
            when {
                codecLine != null && codecLine != pt -> emptyList() // goes with its payload
                line.startsWith("a=ptime:") -> listOf("a=ptime:$PTIME_MILLIS")
                line.startsWith("a=fmtp:$pt ") -> listOf(fmtpLine(pt, fmtpParams(line))) + ptimeIf(!hasPtime)
                line.startsWith("a=rtpmap:$pt ") && !hasFmtp -> listOf(line, fmtpLine(pt, emptyMap())) + ptimeIf(!hasPtime)
                else -> listOf(line)
            }
        }
        val mLine = lines[range.first].split(' ').take(3).plus("$pt").joinToString(" ")
        return (lines.take(range.first) + mLine + rewritten + lines.drop(range.last + 1)).joinToString(eol)
    }

    /** Reads the audio section's Opus settings; [OpusCompliance.problems] names each departure from the policy. */
    fun checkOpus(sdp: String): OpusCompliance {
        val lines = sdp.lines()
        val section = audioSection(lines)?.let { lines.slice(it) }.orEmpty()
        val codecs = rtpmaps(section)
        val first = section.firstOrNull()?.split(' ')?.getOrNull(3)?.toIntOrNull()
        val opus = codecs.values.firstOrNull { it.isOpus }
        val fmtp = opus?.let { o -> section.firstOrNull { it.startsWith("a=fmtp:${o.payloadType} ") } }
            ?.let(::fmtpParams).orEmpty()
        val ptime = section.firstOrNull { it.startsWith("a=ptime:") }?.substringAfter(':')?.trim()?.toIntOrNull()
        val bitrate = fmtp["maxaveragebitrate"]?.toIntOrNull()
        // RFC 7587 defaults: FEC, DTX and stereo are off when not stated.
        val fec = fmtp["useinbandfec"] == "1"
        val dtx = fmtp["usedtx"] == "1"
        val stereo = fmtp["stereo"] == "1" || fmtp["sprop-stereo"] == "1"
        val preferred = first?.let { codecs[it]?.encodingName ?: "$it" }
        val problems = if (opus == null) listOf("no Opus in the audio section") else listOfNotNull(
            "Opus not first ($preferred preferred)".takeIf { first != opus.payloadType },
            "in-band FEC off".takeIf { !fec },
            "DTX on".takeIf { dtx },
            "stereo".takeIf { stereo },
            "ptime $ptime ms, not $PTIME_MILLIS".takeIf { ptime != null && ptime != PTIME_MILLIS },
            "maxaveragebitrate $bitrate below $MAX_AVERAGE_BITRATE".takeIf { bitrate != null && bitrate < MAX_AVERAGE_BITRATE },
        )
        return OpusCompliance(
            opusPresent = opus != null,
            opusPreferred = opus != null && first == opus.payloadType,
            payloadType = opus?.payloadType,
            clockRate = opus?.clockRate,
            channels = opus?.channels,
            inbandFecEnabled = fec,
            dtxEnabled = dtx,
            stereoRequested = stereo,
            ptime = ptime,
            maxAverageBitrate = bitrate,
            actualPreferredCodec = preferred,
            problems = problems,
        )
    }

    /** The policy's values over the existing ones, whose order and other parameters stay. */
    private fun fmtpLine(pt: Int, existing: Map<String, String>): String {
        val params = LinkedHashMap(existing)
        FMTP_POLICY.forEach { (key, value) ->
            val higherKept = key == "maxaveragebitrate" && (params[key]?.toIntOrNull() ?: 0) >= MAX_AVERAGE_BITRATE
            if (!higherKept) params[key] = value
        }
        return "a=fmtp:$pt " + params.entries.joinToString(";") { "${it.key}=${it.value}" }
    }

    private fun ptimeIf(missing: Boolean) = if (missing) listOf("a=ptime:$PTIME_MILLIS") else emptyList()

    private val RTPMAP = Regex("^a=rtpmap:(\\d+) ([^/\\s]+)/(\\d+)(?:/(\\d+))?")

    /** A codec's own attribute line, by payload type (`a=rtcp-fb:*` is not one). */
    private val CODEC_LINE = Regex("^a=(?:rtpmap|fmtp|rtcp-fb):(\\d+)[ /]")

    /** Line indices of the audio m-section: its m= line up to the next m= line. */
    private fun audioSection(lines: List<String>): IntRange? {
        val start = lines.indexOfFirst { it.startsWith("m=audio ") }.takeIf { it >= 0 } ?: return null
        val next = (start + 1 until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size
        return start until next
    }

    /** `a=rtpmap:<pt> <name>/<clock>[/<channels>]` lines by payload type. */
    private fun rtpmaps(section: List<String>): Map<Int, RtpCodec> = section.mapNotNull { line ->
        val m = RTPMAP.find(line) ?: return@mapNotNull null
        val (pt, name, clock, channels) = m.destructured
        RtpCodec(pt.toInt(), name, clock.toInt(), channels.toIntOrNull())
    }.associateBy { it.payloadType }

    private fun fmtpParams(line: String): Map<String, String> =
        line.substringAfter(' ', "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').lowercase() to it.substringAfter('=', "") }
}
