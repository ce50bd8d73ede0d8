// STAND-IN for libwebrtc's org.webrtc.audio.JavaAudioDeviceModule (the Java audio device module of the Android native
// engine, which can't load here; the served builds also lack Builder.setPlaybackSamplesReadyCallback). Not libwebrtc:
// there is no audio device here, so no samples are ever delivered.
package org.webrtc.audio

import android.content.Context

/** Stand-in audio device module: takes the app's settings and sample taps; no audio runs through it. */
class JavaAudioDeviceModule private constructor() {

    /** PCM of one 10 ms buffer, as libwebrtc hands it to the taps. */
    class AudioSamples(val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    /** Captured (microphone) samples. */
    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    /** Played-out (loudspeaker) samples. */
    fun interface PlaybackSamplesReadyCallback {
        fun onWebRtcAudioTrackSamplesReady(samples: AudioSamples)
    }

    /** Nothing to free without an audio device. */
    fun release() {}

    class Builder internal constructor() {
        // Without an audio device the echo canceller, noise suppressor and taps have nothing to act on.
        fun setUseHardwareAcousticEchoCanceler(enabled: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(enabled: Boolean): Builder = this
        fun setSamplesReadyCallback(callback: SamplesReadyCallback?): Builder = this
        fun setPlaybackSamplesReadyCallback(callback: PlaybackSamplesReadyCallback?): Builder = this
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        /**
         * Ignores the context, which libwebrtc's builder uses to reach the device's audio
         * services.
         */
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}
