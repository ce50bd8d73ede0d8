package com.belritec.poc.media

import android.content.Context
import android.util.Log
import com.belritec.poc.core.media.OpusCompliance
import com.belritec.poc.core.media.SdpAudio
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * libwebrtc engine.
 *
 * Local SDP is passed through the Opus policy before it
 * is set; the remote SDP's Opus compliance is recorded.
 *
 * In measurement mode the hardware echo canceller and noise suppressor of
 * the Java ADM are disabled.
 */
class WebRtcEngine(
    private val context: Context,
    private val events: WebRtcEvents,
) {
    private companion object {
        const val TAG = "FabWebRtc"
        const val STREAM_ID = "fab-stream"
        const val LOCAL_AUDIO_TRACK_ID = "fab-audio-local"
    }

    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var builtForMeasurement = false
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var eglBase: EglBase? = null

    /**
     * The Opus compliance of the current connection's remote offer/answer.
     * Set when [setRemoteDescription] runs; null until then and after [close].
     */
    @Volatile
    var lastCompliance: OpusCompliance? = null
        private set

    /**
     * Initialise the shared PeerConnectionFactory.
     *
     * [measurementMode] turns off the Java ADM's hardware echo canceller and
     * noise suppressor. The factory is rebuilt when the mode changes.
     */
    fun initialise(measurementMode: Boolean = false) {
        // Returns early only when a factory exists and was built for the requested mode; any other
        // combination falls through to a rebuild.
        if (factory != null && measurementMode == builtForMeasurement) return
        // A factory built for the other mode is torn down first, which also closes any open peer
        // connection, because the audio device module's echo and noise settings are fixed at build
        // time.
        if (factory != null) release()
        builtForMeasurement = measurementMode

        // Runs on every rebuild, not just the first, so switching modes repeats the global
        // initialisation before a new factory is created.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        )

        // Both PCM taps are wired unconditionally, so capture and playout samples reach the events
        // in normal mode as well as in measurement mode.
        val audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(!measurementMode)
            .setUseHardwareNoiseSuppressor(!measurementMode)
            .setSamplesReadyCallback { samples: JavaAudioDeviceModule.AudioSamples ->
                events.onCapturedAudio(samples.data, samples.sampleRate, samples.channelCount)
            }
            .setPlaybackSamplesReadyCallback { samples: JavaAudioDeviceModule.AudioSamples ->
                events.onPlayoutAudio(samples.data, samples.sampleRate, samples.channelCount)
            }
            .createAudioDeviceModule()
        this.audioDeviceModule = audioDeviceModule

        // Kept so that release() frees it with the factory.
        val egl = EglBase.create()
        eglBase = egl
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** Whether this factory was built in measurement mode. */
    val inMeasurementMode: Boolean get() = factory != null && builtForMeasurement

    /**
     * Open a peer connection using the given ICE configuration, with a
     * local audio track attached.
     */
    fun open(iceConfig: IceConfig) {
        // Fails with IllegalStateException when initialise() has not run or release() has cleared
        // the factory.
        val pcFactory = requireNotNull(factory) { "initialise() first" }
        val servers = mutableListOf<PeerConnection.IceServer>()
        iceConfig.stunUrls.forEach { url ->
            servers.add(PeerConnection.IceServer.builder(url).createIceServer())
        }
        // TURN URLs are added only when the config reports TURN as available; STUN URLs are always
        // added.
        if (iceConfig.hasTurn) {
            iceConfig.turnUrls.forEach { url ->
                servers.add(
                    PeerConnection.IceServer.builder(url)
                        .setUsername(iceConfig.turnUsername)
                        .setPassword(iceConfig.turnCredential)
                        .createIceServer()
                )
            }
        }
        Log.i(TAG, "ICE configuration: ${iceConfig.describe()}")

        val rtcConfig = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Force-relay mode lets only relay candidates into pairing;
            // otherwise all candidate types are used.
            iceTransportsType = if (iceConfig.forceRelay) {
                PeerConnection.IceTransportsType.RELAY
            } else {
                PeerConnection.IceTransportsType.ALL
            }
            // Continual gathering keeps producing local candidates after the first round, so
            // onLocalIceCandidate can fire for as long as the connection lives.
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // A second open() without close() replaces the previous connection, track and source
        // without disposing them.
        peerConnection = pcFactory.createPeerConnection(rtcConfig, observer())
            ?: error("createPeerConnection returned null")

        // Local mic track + a media section so the offer/answer carries an
        // audio m-line we can bind the Opus-only SDP munge to.
        audioSource = pcFactory.createAudioSource(MediaConstraints())
        localAudioTrack = pcFactory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, audioSource)
        localAudioTrack?.setEnabled(true)
        peerConnection?.addTrack(localAudioTrack, listOf(STREAM_ID))
    }

    /** Create an Opus-only offer; returns the (already munged) local SDP text. */
    suspend fun createOffer(): String = negotiate(isOffer = true)

    /** Create an Opus-only answer; returns the (already munged) local SDP text. */
    suspend fun createAnswer(): String = negotiate(isOffer = false)

    /** Apply the peer's SDP for the given signal type. */
    suspend fun setRemoteDescription(type: SessionDescription.Type, sdp: String): Unit =
        suspendCoroutine { continuation ->
            val pc = requireNotNull(peerConnection) { "open() first" }
            // Compliance of the remote offer/answer is only recorded; it
            // does not stop the description from being applied.
            val compliance = SdpAudio.checkOpus(sdp)
            if (!compliance.compliant) {
                Log.w(TAG, "remote SDP departs from the Opus policy: ${compliance.problems}")
            }
            lastCompliance = compliance
            // The compliance is recorded before libwebrtc applies the description, so it stays set
            // even when onSetFailure rejects the SDP.
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() = continuation.resume(Unit)
                override fun onSetFailure(error: String?) =
                    continuation.resumeWithException(IllegalStateException("setRemote: $error"))
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }, SessionDescription(type, sdp))
        }

    /** Add a remote ICE candidate. */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    /** Enable or disable the local mic track. */
    fun setMicrophoneEnabled(enabled: Boolean) {
        localAudioTrack?.setEnabled(enabled)
    }

    /** Poll WebRTC stats; [onReport] receives the libwebrtc report. */
    fun pollStats(onReport: (RTCStatsReport) -> Unit) {
        peerConnection?.getStats { report -> onReport(report) }
    }

    /** Close the peer connection; the factory stays warm for the next call. */
    fun close() {
        // Each dispose is guarded separately so one failure cannot keep the remaining fields from
        // being cleared.
        try { peerConnection?.dispose() } catch (e: Exception) { Log.w(TAG, "peer connection dispose failed", e) }
        peerConnection = null
        // The track is only dropped here; it is not disposed on its own.
        localAudioTrack = null
        try { audioSource?.dispose() } catch (e: Exception) { Log.w(TAG, "audio source dispose failed", e) }
        audioSource = null
        lastCompliance = null
    }

    /** Tear down fully, including the long-lived factory. */
    fun release() {
        close()
        // close() runs first so no peer connection outlives the factory that created it.
        factory?.dispose()
        factory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
        eglBase?.release()
        eglBase = null
    }

    private suspend fun negotiate(isOffer: Boolean): String {
        val pc = requireNotNull(peerConnection) { "open() first" }
        val constraints = MediaConstraints().apply {
            // The mandatory constraints keep the session audio-only: audio is received and no
            // video is requested.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        val rawSdp: String = suspendCoroutine { continuation ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    // A null description has no text to munge, so it is turned into an error
                    // rather than resuming with an empty string.
                    if (sdp == null) { continuation.resumeWithException(IllegalStateException("null SDP")); return }
                    continuation.resume(sdp.description)
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
                override fun onCreateFailure(error: String?) =
                    continuation.resumeWithException(IllegalStateException("createSdp: $error"))
            }
            // The observer ignores the set callbacks because it only serves the create step;
            // setting happens in the second suspension below.
            if (isOffer) pc.createOffer(observer, constraints) else pc.createAnswer(observer, constraints)
        }
        // Opus-only policy before it ever reaches the peer.
        val mungedSdp = SdpAudio.applyOpusPolicy(rawSdp)

        // The local description is set only after munging; setting rawSdp first would commit the
        // unmunged codecs.
        suspendCoroutine { continuation ->
            pc.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() = continuation.resume(Unit)
                override fun onSetFailure(error: String?) =
                    continuation.resumeWithException(IllegalStateException("setLocal: $error"))
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }, SessionDescription(
                if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
                mungedSdp
            ))
        }
        return mungedSdp
    }

    private fun observer(): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate != null) events.onLocalIceCandidate(candidate)
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            Log.i(TAG, "ICE connection state: $state")
            when (state) {
                // COMPLETED also counts as connected, so onIceConnected can fire twice in one
                // session.
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> events.onIceConnected()
                PeerConnection.IceConnectionState.FAILED -> events.onIceFailed()
                PeerConnection.IceConnectionState.DISCONNECTED -> events.onIceDisconnected()
                else -> {}
            }
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            // Only audio receivers are reported; a track whose kind is anything else is ignored.
            if (receiver?.track()?.kind() == "audio") events.onRemoteAudio()
        }

        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onDataChannel(dataChannel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }
}
