package com.belritec.poc.latency

/**
 * The audio source the measurement records from.
 *
 * `androidSource` is the integer of the corresponding `MediaRecorder.AudioSource.*` constant (VOICE_COMMUNICATION = 7,
 * UNPROCESSED = 9, MIC = 1).
 */
enum class CaptureSource(val androidSource: Int, val label: String) {

    /** The source a call captures from. */
    VOICE_COMMUNICATION(7, "voice-communication"),

    /** The microphone without the processing stages the OS can bypass. */
    UNPROCESSED(9, "unprocessed"),

    /** The plain microphone. */
    MIC(1, "mic")
}
