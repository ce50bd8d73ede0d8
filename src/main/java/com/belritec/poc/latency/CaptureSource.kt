package com.belritec.poc.latency

import android.media.MediaRecorder.AudioSource

/**
 * The audio source the measurement records from.
 *
 * `androidSource` is the corresponding `MediaRecorder.AudioSource` constant.
 */
enum class CaptureSource(val androidSource: Int, val label: String) {

    /** The source a call captures from. */
    VOICE_COMMUNICATION(AudioSource.VOICE_COMMUNICATION, "voice-communication"),

    /** The microphone without the processing stages the OS can bypass. */
    UNPROCESSED(AudioSource.UNPROCESSED, "unprocessed"),

    /** The plain microphone. */
    MIC(AudioSource.MIC, "mic")
}
