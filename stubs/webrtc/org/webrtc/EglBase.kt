// STAND-IN for libwebrtc's org.webrtc.EglBase and its default video codec factories: the app makes no video, and the
// engine only hands these to the factory builder. Not libwebrtc.
package org.webrtc

/** Stand-in EGL holder; there is no GL here. */
class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext: Context = Context()

    /** Nothing to free without GL. */
    fun release() {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

/** Stand-in; no video is encoded. */
class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

/** Stand-in; no video is decoded. */
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)
