package com.belritec.poc.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * A call's audio path over [AudioManager]: communication mode for the call, the routes it can take
 * and the one it takes, and the loudspeaker self-loop the latency calibration needs.
 *
 * From API 31 the communication-device calls choose the route; below that the older speakerphone
 * and Bluetooth SCO switches do.
 */
@Suppress("DEPRECATION")
class AudioRouter(context: Context) {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // The route before the self-loop took the loudspeaker, and whether the loop is on.
    private var routeBeforeSelfLoop: AudioRoute? = null
    private var inSelfLoop = false

    /** Communication mode on, for the call's echo cancelling and routing. */
    fun startCall() {
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /** Back to normal mode, releasing whatever route the call chose. */
    fun endCall() {
        clearRoute()
        audio.mode = AudioManager.MODE_NORMAL
    }

    /** The routes a call can take now, in [AudioRoute] order. */
    fun availableRoutes(): List<AudioRoute> {
        val found = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices.mapNotNull { routeOf(it.type) }
        } else {
            // The earpiece and loudspeaker are always there; headsets only while connected.
            listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER) +
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { routeOf(it.type) }
        }
        return AudioRoute.entries.filter { it in found }
    }

    /** The route in use, or null when none has been chosen (API 31+). */
    fun currentRoute(): AudioRoute? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.communicationDevice?.let { routeOf(it.type) }
        } else {
            when {
                audio.isBluetoothScoOn -> AudioRoute.BLUETOOTH
                audio.isSpeakerphoneOn -> AudioRoute.SPEAKER
                // With the speaker off, a plugged-in headset takes the audio by itself.
                AudioRoute.WIRED_HEADSET in availableRoutes() -> AudioRoute.WIRED_HEADSET
                else -> AudioRoute.EARPIECE
            }
        }

    /** Routes the call to [route]; false when no such device is connected. */
    fun select(route: AudioRoute): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audio.availableCommunicationDevices.firstOrNull { routeOf(it.type) == route } ?: return false
            return audio.setCommunicationDevice(device)
        }
        if (route !in availableRoutes()) return false
        audio.isSpeakerphoneOn = route == AudioRoute.SPEAKER
        if (route == AudioRoute.BLUETOOTH) {
            audio.startBluetoothSco()
            audio.isBluetoothScoOn = true
        } else if (audio.isBluetoothScoOn) {
            audio.isBluetoothScoOn = false
            audio.stopBluetoothSco()
        }
        return true
    }

    /** A connected headset (wired before Bluetooth), else the earpiece. */
    fun selectPreferredDefault() {
        val routes = availableRoutes()
        select(
            when {
                AudioRoute.WIRED_HEADSET in routes -> AudioRoute.WIRED_HEADSET
                AudioRoute.BLUETOOTH in routes -> AudioRoute.BLUETOOTH
                else -> AudioRoute.EARPIECE
            },
        )
    }

    /**
     * Puts the loudspeaker on so the microphone hears what the phone plays, remembering the route
     * before; says in words what it did.
     */
    fun beginSelfLoop(): String {
        val before = currentRoute()
        if (!inSelfLoop) {
            routeBeforeSelfLoop = before
            inSelfLoop = true
        }
        val was = before?.name?.lowercase() ?: "no route chosen"
        return if (select(AudioRoute.SPEAKER)) {
            "loudspeaker on (was $was)"
        } else {
            "no loudspeaker to route to; left as $was"
        }
    }

    /** Back to the route from before [beginSelfLoop]. */
    fun endSelfLoop() {
        if (!inSelfLoop) return
        inSelfLoop = false
        val before = routeBeforeSelfLoop
        routeBeforeSelfLoop = null
        if (before == null || !select(before)) clearRoute()
    }

    private fun clearRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            audio.isSpeakerphoneOn = false
            if (audio.isBluetoothScoOn) {
                audio.isBluetoothScoOn = false
                audio.stopBluetoothSco()
            }
        }
    }

    private fun routeOf(type: Int): AudioRoute? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRoute.EARPIECE
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioRoute.SPEAKER
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        -> AudioRoute.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        -> AudioRoute.BLUETOOTH
        else -> null
    }
}
