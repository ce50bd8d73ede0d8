// STAND-IN for libwebrtc's org.webrtc.PeerConnectionFactory (the Android native media engine, which can't load here).
// Not libwebrtc: no native code, no audio, no media over the network; see PeerConnection.kt for what it does.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Stand-in factory. Like libwebrtc's signalling thread, each factory owns one background thread
 * that runs every peer connection's work and delivers every callback; nothing is called inline.
 */
class PeerConnectionFactory private constructor() {

    private val signallingThread: ExecutorService = Executors.newSingleThreadExecutor { run ->
        Thread(run, "webrtc-signalling-${threads.incrementAndGet()}").apply { isDaemon = true }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(this, config, observer)

    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource()

    /**
     * Ignores id and source, whereas libwebrtc's track reports the given id and carries the given
     * source.
     */
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack()

    /** Stops the signalling thread; work posted after this is dropped, as after libwebrtc's dispose. */
    fun dispose() {
        signallingThread.shutdown()
    }

    internal fun post(work: () -> Unit) {
        try {
            signallingThread.execute(work)
        } catch (_: RejectedExecutionException) {
            // Disposed: nobody is listening any more.
        }
    }

    /** Stand-in for the global initialisation (loading the native library). */
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            /**
             * Ignores the context, which libwebrtc keeps as the application context.
             */
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        // No media runs here, so the modules are accepted and not used.
        fun setAudioDeviceModule(module: JavaAudioDeviceModule?): Builder = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory?): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            // libwebrtc refuses a factory before initialize(); so does the stand-in.
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    companion object {
        private val threads = AtomicInteger()

        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
