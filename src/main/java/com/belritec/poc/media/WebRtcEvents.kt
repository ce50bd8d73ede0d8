package com.belritec.poc.media

import org.webrtc.IceCandidate

/** Callback surface the WebRtc engine reports through. */
interface WebRtcEvents {
    /**
     * Called once per gathered local candidate; null candidates from libwebrtc are filtered out
     * before this.
     */
    fun onLocalIceCandidate(candidate: IceCandidate)
    fun onIceConnected()
    fun onIceFailed()
    fun onIceDisconnected()

    /** A remote audio track arrived on the receiver. */
    fun onRemoteAudio()

    /** Measurement tap: capture PCM out of the Java native ADM. */
    fun onCapturedAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int)

    /** Measurement tap: playout PCM out of the Java native ADM. */
    fun onPlayoutAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int)
}
