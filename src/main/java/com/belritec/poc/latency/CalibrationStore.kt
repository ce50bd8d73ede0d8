package com.belritec.poc.latency

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the last loopback measurement in SharedPreferences so the figure can be compared across runs.
 */
class CalibrationStore(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    data class Saved(val millis: Double, val source: String, val measuredAtMillis: Long)

    /** The saved figure, or null when none is stored or it was saved under a different version string. */
    fun load(currentVersion: String): Saved? {
        // A stored zero, or a missing key read as the 0f default, counts as no measurement, so a
        // real result must be positive.
        val millis = prefs.getFloat(KEY_MILLIS, 0f).toDouble()
        if (millis <= 0.0) return null
        // A missing version reads as null and never matches, so figures saved before versioning
        // are discarded.
        if (prefs.getString(KEY_VERSION, null) != currentVersion) return null
        return Saved(
            millis = millis,
            source = prefs.getString(KEY_SOURCE, CaptureSource.VOICE_COMMUNICATION.label).orEmpty(),
            measuredAtMillis = prefs.getLong(KEY_AT, 0L)
        )
    }

    fun save(millis: Double, source: CaptureSource, currentVersion: String, nowMillis: Long) {
        // The value is stored as a Float, so load returns the Double widened from it, not the
        // exact value passed in.
        prefs.edit()
            .putFloat(KEY_MILLIS, millis.toFloat())
            .putString(KEY_SOURCE, source.label)
            .putString(KEY_VERSION, currentVersion)
            .putLong(KEY_AT, nowMillis)
            .apply()
    }

    /**
     * Removes every key in this file, not just the measurement, and writes asynchronously through
     * apply.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val FILE = "fab-calls-calibration"
        private const val KEY_MILLIS = "loopMillis"
        private const val KEY_SOURCE = "source"
        private const val KEY_VERSION = "version"
        private const val KEY_AT = "measuredAt"
        const val MEASUREMENT_REVISION = 1
    }
}
