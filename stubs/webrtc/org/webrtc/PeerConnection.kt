// STAND-IN for libwebrtc's org.webrtc.PeerConnection (the Android native media engine, which can't load here). Not
// libwebrtc and not a media engine: it writes real SDP offer/answer text (one audio m-section, Opus among several
// codecs), gathers one loopback candidate (a real UDP socket on 127.0.0.1), says ICE is connected once both
// descriptions and a remote candidate are in, sends one connectivity-check datagram to each remote candidate, and answers
// getStats from what it knows. No media packet is sent; no audio crosses it.
package org.webrtc

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Stand-in peer connection. Its state lives on its factory's signalling thread, where all its
 * work runs and every callback is delivered.
 *
 * Gathering, on the first local description, yields one candidate: a relay one when a TURN server
 * with username and password is configured, else a host one on 127.0.0.1, else (relay-only
 * without a relay) none, and ICE then fails once both descriptions are in. The candidate is a UDP
 * socket bound on 127.0.0.1, its port the candidate's. On connecting it sends what its first
 * connectivity check would, a datagram naming the remote ufrag and ours ("remote:local"), to each
 * remote candidate's address; a connection that receives one naming its own ufrag learns the
 * sender's address as a peer-reflexive candidate, so a far end (in this process or another) that
 * had no connection yet when our candidates were trickled still connects.
 */
class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceTransportsType { RELAY, ALL }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String?): Builder = apply { this.username = username.orEmpty() }
            fun setPassword(password: String?): Builder = apply { this.password = password.orEmpty() }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(url: String): Builder = Builder(listOf(url))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType = IceTransportsType.ALL
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    /** libwebrtc's observer; the stand-in calls onIceCandidate, onIceConnectionChange and onAddTrack. */
    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    }

    private class Candidate(val type: String, val address: String, val port: Int)

    private val ufrag = UUID.randomUUID().toString().replace("-", "").take(8)
    private val pwd = UUID.randomUUID().toString().replace("-", "").take(24)
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val localCandidates = mutableListOf<Candidate>()
    private val remoteCandidates = mutableListOf<Candidate>()
    private var iceState = IceConnectionState.NEW

    @Volatile
    private var sending = false

    @Volatile
    private var disposed = false

    @Volatile
    private var socket: DatagramSocket? = null

    /**
     * This returns no RtpSender, unlike libwebrtc's addTrack. The track only decides whether the
     * SDP says a=sendrecv or a=recvonly.
     */
    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) {
        sending = track != null
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(OFFERED_PAYLOADS, OFFERED_CODEC_LINES, "0", "actpass")))
    }

    /** Answers with the remote offer's audio codecs, in its order. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) = post {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
        val audio = offer?.let { audioSection(it.description) }
        if (audio == null) return@post observer.onCreateFailure("no remote offer with audio to answer")
        val payloads = audio.first().split(' ').drop(3)
        val codecLines = audio.filter { CODEC_LINE.find(it)?.groupValues?.get(1) in payloads }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(payloads, codecLines, mid(audio), "active")))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // Only the leading "v=0" is checked, so any text starting with it is accepted. libwebrtc
        // parses the whole description.
        if (!sdp.description.startsWith("v=0")) return@post observer.onSetFailure("malformed SDP")
        local = sdp
        observer.onSetSuccess()
        if (localCandidates.isEmpty()) gather()
        evaluate()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (!sdp.description.startsWith("v=0")) return@post observer.onSetFailure("malformed SDP")
        remote = sdp
        if (audioSection(sdp.description) != null) {
            this.observer.onAddTrack(RtpReceiver(AudioTrack()), emptyArray())
        }
        observer.onSetSuccess()
        evaluate()
    }

    /** False when the text is no `candidate:` attribute. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val m = CANDIDATE.find(candidate.sdp) ?: return false
        val (address, port, type) = m.destructured
        post {
            remoteCandidates += Candidate(type, address, port.toInt())
            evaluate()
        }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post { callback.onStatsDelivered(report()) }

    /** No callback follows a dispose. */
    fun dispose() {
        disposed = true
        socket?.close()
    }

    private fun post(work: () -> Unit) = factory.post { if (!disposed) work() }

    private fun gather() {
        val relay = config.iceServers.any { server ->
            server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") } &&
                server.username.isNotEmpty() && server.password.isNotEmpty()
        }
        val type = when {
            relay -> "relay"
            config.iceTransportsType == IceTransportsType.RELAY -> return // only relay candidates allowed, and none to be had
            else -> "host"
        }
        val socket = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { socket = it }
        thread(isDaemon = true, name = "webrtc-ice-$ufrag") { receiveChecks(socket) }
        val candidate = Candidate(type, "127.0.0.1", socket.localPort)
        localCandidates += candidate
        val priority = if (type == "host") 2122260223 else 41885439
        val text = "candidate:1 1 udp $priority ${candidate.address} ${candidate.port} typ $type generation 0 ufrag $ufrag"
        observer.onIceCandidate(IceCandidate(local?.let { audioSection(it.description) }?.let(::mid), 0, text))
    }

    private fun evaluate() {
        if (local == null || remote == null || iceState != IceConnectionState.NEW) return
        when {
            // Nothing gathered: no candidate pair can ever form.
            localCandidates.isEmpty() -> changeIce(IceConnectionState.FAILED)
            remoteCandidates.isNotEmpty() -> {
                changeIce(IceConnectionState.CONNECTED)
                val peer = remote?.description?.lines()?.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':')
                val check = "$peer:$ufrag".toByteArray()
                remoteCandidates.forEach {
                    socket?.send(DatagramPacket(check, check.size, InetAddress.getByName(it.address), it.port))
                }
            }
        }
    }

    /** Until the socket is closed: a check naming our ufrag is handed to [checkedFrom] with its sender's address. */
    private fun receiveChecks(socket: DatagramSocket) {
        val buffer = ByteArray(256)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                return // closed on dispose
            }
            if (String(packet.data, 0, packet.length).substringBefore(':') == ufrag) {
                checkedFrom(Candidate("prflx", packet.address.hostAddress, packet.port))
            }
        }
    }

    /** Runs on our thread: a check from an unknown address teaches a peer-reflexive candidate. */
    private fun checkedFrom(from: Candidate) = post {
        if (remoteCandidates.none { it.address == from.address && it.port == from.port }) {
            remoteCandidates += from
            evaluate()
        }
    }

    private fun changeIce(state: IceConnectionState) {
        iceState = state
        observer.onIceConnectionChange(state)
    }

    private fun sdp(payloads: List<String>, codecLines: List<String>, mid: String, setup: String): String = (
        listOf(
            "v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE $mid",
            "m=audio 9 UDP/TLS/RTP/SAVPF ${payloads.joinToString(" ")}", "c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=ice-options:trickle", "a=setup:$setup", "a=mid:$mid",
            if (sending) "a=sendrecv" else "a=recvonly", "a=rtcp-mux",
        ) + codecLines
        ).joinToString("\r\n", postfix = "\r\n")

    /** The selected pair once both sides have a candidate, both candidates, and the codec the answer put first. */
    private fun report(): RTCStatsReport {
        val now = System.currentTimeMillis() * 1000
        val stats = mutableListOf<RTCStats>()
        fun add(type: String, id: String, vararg members: Pair<String, Any>) {
            stats += RTCStats(now, type, id, mapOf(*members))
        }
        fun candidate(type: String, id: String, c: Candidate) =
            add(type, id, "candidateType" to c.type, "address" to c.address, "port" to c.port, "protocol" to "udp")
        localCandidates.forEach { candidate("local-candidate", "IL${it.port}", it) }
        remoteCandidates.forEach { candidate("remote-candidate", "IR${it.port}", it) }
        val l = localCandidates.firstOrNull()
        val r = remoteCandidates.firstOrNull()
        if (l != null && r != null) {
            val connected = iceState == IceConnectionState.CONNECTED
            add(
                "candidate-pair", "CP${l.port}_${r.port}", "localCandidateId" to "IL${l.port}", "remoteCandidateId" to "IR${r.port}",
                "state" to if (connected) "succeeded" else "waiting", "nominated" to connected,
            )
        }
        val answer = listOfNotNull(local, remote).firstOrNull { it.type == SessionDescription.Type.ANSWER }
        val audio = answer?.let { audioSection(it.description) }
        val pt = audio?.first()?.split(' ')?.getOrNull(3)
        val rtpmap = pt?.let { p -> audio.firstNotNullOfOrNull { Regex("^a=rtpmap:$p ([^/]+)/(\\d+)(?:/(\\d+))?").find(it) } }
        if (rtpmap != null) {
            val (name, clock, channels) = rtpmap.destructured
            val codecId = "COT01_$pt"
            add(
                "codec", codecId, "payloadType" to pt.toInt(), "mimeType" to "audio/$name", "clockRate" to clock.toInt(),
                "channels" to (channels.toIntOrNull() ?: 1),
                "sdpFmtpLine" to audio.firstOrNull { it.startsWith("a=fmtp:$pt ") }?.substringAfter(' ').orEmpty(),
            )
            add("outbound-rtp", "OT01A", "kind" to "audio", "mediaType" to "audio", "codecId" to codecId)
            // Remote audio arrives when the remote description has it (see setRemoteDescription).
            if (remote?.let { audioSection(it.description) } != null) {
                add("inbound-rtp", "IT01A", "kind" to "audio", "mediaType" to "audio", "codecId" to codecId)
            }
        }
        return RTCStatsReport(now, stats.associateBy { it.id })
    }

    private companion object {
        /** What the stand-in offers, libwebrtc's default audio order: Opus first, then G722, PCMU, PCMA, telephone-event. */
        val OFFERED_PAYLOADS = listOf("111", "9", "0", "8", "110")
        val OFFERED_CODEC_LINES = listOf(
            "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc", "a=fmtp:111 minptime=10;useinbandfec=1",
            "a=rtpmap:9 G722/8000", "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000", "a=rtpmap:110 telephone-event/48000",
        )

        /** A codec's own attribute line, by payload type. */
        val CODEC_LINE = Regex("^a=(?:rtpmap|fmtp|rtcp-fb):(\\d+)[ /]")
        val CANDIDATE = Regex("candidate:\\S+ \\d+ \\S+ \\d+ (\\S+) (\\d+) typ (\\S+)")

        /** The audio m-section's lines, from its m= line to the next m= line; null without one. */
        fun audioSection(sdp: String): List<String>? {
            val lines = sdp.lines().filter { it.isNotEmpty() }
            val start = lines.indexOfFirst { it.startsWith("m=audio ") }.takeIf { it >= 0 } ?: return null
            return listOf(lines[start]) + lines.drop(start + 1).takeWhile { !it.startsWith("m=") }
        }

        fun mid(audio: List<String>): String = audio.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "0"
    }
}
