// STAND-IN for libwebrtc's org.webrtc media objects (tracks, sources, streams, receivers, data channels). Not
// libwebrtc: they carry no audio; a track only knows its kind.
package org.webrtc

/** Stand-in track. */
open class MediaStreamTrack internal constructor(private val kind: String) {
    fun kind(): String = kind

    private var enabled = true

    /** Kept only as a flag; there are no samples to let through or hold back. */
    fun setEnabled(enable: Boolean): Boolean {
        // This always reports success, whereas libwebrtc returns the result of its native call.
        enabled = enable
        return true
    }

    fun enabled(): Boolean = enabled

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
    }
}

/** Stand-in audio track; no samples flow through it. */
class AudioTrack internal constructor() : MediaStreamTrack(AUDIO_TRACK_KIND)

/** Stand-in microphone source; nothing is captured. */
class AudioSource internal constructor() {
    fun dispose() {}
}

/** Stand-in stream (only a type here: the engine receives and ignores it). */
class MediaStream internal constructor()

/** Stand-in receiver of a remote track. */
class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

/** Stand-in data channel (only a type here: none is ever opened). */
class DataChannel internal constructor()
