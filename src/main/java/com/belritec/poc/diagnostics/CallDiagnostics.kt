package com.belritec.poc.diagnostics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.FileProvider

import com.belritec.poc.BuildConfig
import com.belritec.poc.call.CallUiState

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends a plain-text debrief of each ended call to a private log file, and can stage that file
 * for sharing through [DiagnosticsFileProvider]. Failures are logged and never thrown.
 */
object CallDiagnostics {

    /** The debrief log, appended to on each call. */
    private const val FILE_NAME = "call-diagnostics.log"

    /** Sub-directory of the app's private files where the debrief lives. */
    private const val DIRECTORY = "diagnostics"

    /** The debrief file itself; its directory is created on demand. */
    fun file(context: Context): File =
        File(File(context.filesDir, DIRECTORY), FILE_NAME).also { it.parentFile?.mkdirs() }

    /** Whether the debrief file exists and holds anything. */
    fun hasRecords(context: Context): Boolean {
        // Calling file also creates the diagnostics directory if it is missing.
        val log = file(context)
        return log.exists() && log.length() > 0
    }

    /**
     * Formats the debrief for a call that just ended and appends it to the file.
     *
     * @return the formatted debrief, or null when it could not be formatted. A write failure is
     *         only logged; the debrief is still returned.
     */
    fun record(context: Context, state: CallUiState, callId: String?, answeredAtMillis: Long, nowMillis: Long): String? {
        // A formatting failure returns null before anything is written, so a partial debrief never
        // reaches the file.
        val content = runCatching {
            format(state, callId, answeredAtMillis, nowMillis)
        }.getOrElse {
            Log.w(TAG, "could not format the call diagnostic", it)
            return null
        }
        // The debrief is returned even when the append fails, so the caller can still show or send
        // it.
        return try {
            file(context).appendText(content)
            content
        } catch (t: Throwable) {
            Log.w(TAG, "could not write the call diagnostic", t)
            content
        }
    }

    /** Whether automatic sending of the debrief is enabled; off by default. */
    fun isAutoSendEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_SEND, false)

    /** Enables or disables automatic sending of the debrief. */
    fun setAutoSendEnabled(context: Context, enabled: Boolean) {
        // apply writes asynchronously; a read straight after still sees the new value in memory.
        prefs(context).edit().putBoolean(KEY_AUTO_SEND, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Builds a send intent carrying a cached copy of the debrief file, or null when there is
     * nothing to share or any step fails.
     */
    fun shareIntent(context: Context): Intent? {
        val log = file(context)
        // An empty or absent log yields no intent rather than an empty attachment.
        if (!log.exists() || log.length() == 0L) return null
        val staged = runCatching {
            // The log is copied into the cache so that only this copy is exposed through the
            // provider, never the live file in private storage.
            val stageDir = File(context.cacheDir, SHARE_DIRECTORY).apply { mkdirs() }
            // Overwriting replaces any earlier staged copy, so a share always carries the log as
            // it stands now.
            File(stageDir, SHARE_FILE_NAME).also { log.copyTo(it, overwrite = true) }
        }.getOrElse {
            Log.w(TAG, "could not stage the diagnostics for sharing", it)
            return null
        }
        val uri = runCatching {
            // The authority must match the one declared for DiagnosticsFileProvider, or
            // getUriForFile throws and no intent is built.
            FileProvider.getUriForFile(context, "${context.packageName}$AUTHORITY_SUFFIX", staged)
        }.getOrElse {
            Log.w(TAG, "could not build a share uri", it)
            return null
        }
        return runCatching {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "FaB Calls diagnostics")
                // ClipData and read grant make the attachment readable by the receiving app.
                clipData = ClipData.newRawUri("FaB Calls diagnostics", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }.getOrElse {
            Log.w(TAG, "could not build the share intent", it)
            null
        }
    }

    private fun format(state: CallUiState, callId: String?, answeredAtMillis: Long, nowMillis: Long): String {
        val quality = state.quality
        // A zero or negative answer time means the call was never answered, so the line reads
        // "never answered"; otherwise the duration is in seconds, e.g. 12 500 ms elapsed gives
        // "12.5 s".
        val connectedSeconds = if (answeredAtMillis > 0) (nowMillis - answeredAtMillis) / 1000.0 else null
        return buildList {
            add("--- ${stamp.format(Date(nowMillis))} ---")
            add("build          ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            add("call           ${callId ?: "none"}  peer=${state.peer ?: "none"}")
            add("ended in       ${state.state}${failureSuffix(state)}")
            add("connected for  ${connectedSeconds?.let { "${format1(it)} s" } ?: "never answered"}")
            add("ice route      ${state.iceRoute?.name?.lowercase() ?: "never established"}")
            add("ice local      ${state.iceLocal?.name?.lowercase() ?: "unknown"}")
            add("ice remote     ${state.iceRemote?.name?.lowercase() ?: "unknown"}")
            add("relay          ${if (state.relayAvailable) "available" else "NONE"}${if (state.relayOnlyArmed) ", forced" else ""}${state.relayProblem?.let { " ($it)" } ?: ""}")
            add("codec          ${state.negotiatedCodec ?: "none negotiated"}")
            add("rtt            ${quality.roundTripTimeMillis?.let { "${format1(it)} ms" } ?: "-"}")
            add("jitter         ${quality.jitterMillis?.let { "${format1(it)} ms" } ?: "-"}")
            add("jitter buffer  ${quality.jitterBufferMeanMillis?.let { "${format1(it)} ms" } ?: "-"}")
            add("bitrate        ${quality.payloadBitrateKbps?.let { "${format1(it)} kbps" } ?: "-"}")
            add("setup          ${quality.setupSeconds?.let { "${format1(it)} s" } ?: "-"}")
            add("loss           ${state.lossPercent10s?.let { "${format2(it)}% /10s" } ?: "- /10s"}  ${state.lossPercent30s?.let { "${format2(it)}% /30s" } ?: "- /30s"}")
            // The fraction is scaled to a percentage here, so 0.0375 prints as "3.75%".
            add("concealment    ${state.concealmentFraction?.let { "${format2(it * 100)}%" } ?: "-"}")
            add("audio route    ${state.currentRoute?.name?.lowercase() ?: "unknown"}")
            add("microphone     ${if (state.microphoneEnabled) "live" else "MUTED"}")
            add("measurement    this call=${state.measurementModeThisCall} far end=${state.remoteMeasurementMode ?: "unknown"}")
            add("signalling     ${if (state.signallingRegistered) "registered" else "NOT registered"}${state.signallingDetail?.let { " ($it)" } ?: ""}${if (state.endpointIsDefault) "" else ", non-default endpoint"}")
            // The empty entry, together with the postfix, leaves a blank line between consecutive
            // debriefs.
            add("")
        }.joinToString(System.lineSeparator(), postfix = System.lineSeparator())
    }

    private fun failureSuffix(state: CallUiState): String =
        state.failureReason?.let { "  FAILED: ${it.name}" } ?: ""

    /**
     * A fixed locale keeps the decimal separator a dot whatever the device language, so the log
     * reads the same everywhere.
     */
    private fun format1(value: Double): String = String.format(Locale.UK, "%.1f", value)

    private fun format2(value: Double): String = String.format(Locale.UK, "%.2f", value)

    /**
     * SimpleDateFormat is not thread-safe, and this single instance is shared by every caller of
     * record.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

    private const val TAG = "FabDiagnostics"

    private const val PREFS = "belritec.diagnostics"

    private const val KEY_AUTO_SEND = "auto_send"

    /** Appended to the package name to form the FileProvider authority. */
    private const val AUTHORITY_SUFFIX = ".diagnostics"

    /** Staging area for the share attachment, inside the app's own cache. */
    private const val SHARE_DIRECTORY = "diagnostics-share"

    private const val SHARE_FILE_NAME = "fab-calls-diagnostics.txt"
}
