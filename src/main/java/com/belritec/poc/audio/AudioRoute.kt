package com.belritec.poc.audio

/** Where a call's audio plays. */
enum class AudioRoute { EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH }
