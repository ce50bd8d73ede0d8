package com.belritec.poc.call

import com.belritec.poc.audio.AudioRoute
import com.belritec.poc.core.call.CallState
import com.belritec.poc.core.call.FailureReason
import com.belritec.poc.core.latency.LatencyResult
import com.belritec.poc.core.media.OpusCompliance
import com.belritec.poc.core.telemetry.CallQualitySnapshot
import com.belritec.poc.latency.LatencyMeter
import com.belritec.poc.media.IceRoute

/** Everything the Call screen shows, in one immutable snapshot. */
data class CallUiState(
    val state: CallState = CallState.IDLE,
    val localIdentity: String = "",
    val peer: String? = null,
    val failureReason: FailureReason? = null,
    val signallingRegistered: Boolean = false,
    val signallingDetail: String? = null,
    /** Audio routes currently available. */
    val availableRoutes: List<AudioRoute> = emptyList(),
    val currentRoute: AudioRoute? = null,
    val microphoneEnabled: Boolean = true,
    val quality: CallQualitySnapshot = CallQualitySnapshot(),
    val negotiatedCodec: String? = null,
    /** Selected candidate-pair route; null when not known. */
    val iceRoute: IceRoute? = null,
    /** Local side of the selected candidate pair. */
    val iceLocal: IceRoute? = null,
    /** Remote side of the selected candidate pair. */
    val iceRemote: IceRoute? = null,
    /** Fraction of playout samples synthesised by concealment, 0..1. */
    val concealmentFraction: Double? = null,
    /** Opus settings compliance, read from what was negotiated. */
    val opusCompliance: OpusCompliance? = null,
    /** Rolling 10 s loss window. */
    val lossPercent10s: Double? = null,
    /** Rolling 30 s loss window. */
    val lossPercent30s: Double? = null,
    /** Measurement mode armed for the next call. */
    val measurementModeArmed: Boolean = false,
    /** The call actually in progress is measured. */
    val measurementModeThisCall: Boolean = false,
    /** Whether the peer measures this call; null when not known. */
    val remoteMeasurementMode: Boolean? = null,
    /** Relay-only toggle for the next call. */
    val relayOnlyArmed: Boolean = false,
    /** Live latency measurement phase. */
    val latencyMode: LatencyMeter.Mode = LatencyMeter.Mode.IDLE,
    /** (done, total) for the in-flight phase. */
    val latencyProgress: Pair<Int, Int> = 0 to 0,
    /** Result of the latency calibration, ms, if available. */
    val latencyCalibrationMillis: Double? = null,
    /** Result of the latency measurement, if run. */
    val latencyResult: LatencyResult? = null,
    /** The latency calibration failed. */
    val latencyCalibrationFailed: Boolean = false,
    /** Why no latency figures are available, if known; null when there is no problem to report. */
    val latencyMeasurementProblem: String? = null,
    /** Where the calibration figure came from. */
    val latencyCalibrationSource: String? = null,
    /** Configured signalling endpoint URL (display). */
    val endpointUrl: String = "",
    /** True while the endpoint is the default one. */
    val endpointIsDefault: Boolean = true,
    /** True when a relay is available for calls. */
    val relayAvailable: Boolean = false,
    /** A plain-language explanation of why the relay is unavailable. */
    val relayProblem: String? = null,
    /** Whether incoming-call notifications are allowed. */
    val notificationsEnabled: Boolean = true,
    /** Auto-send diagnostics on call end. */
    val diagnosticsAutoSend: Boolean = false,
    /** Whether the call screen may be shown full-screen. */
    val fullScreenAllowed: Boolean = true,
    /** Remembered peers. */
    val savedPeers: List<String> = emptyList(),
    val buildLabel: String = "",
    /** A newer build, if one was found. */
    val newerBuild: String? = null,
    /** Human-readable update progress/status. */
    val updateStatus: String? = null,
    /** True when the update is waiting on a permission grant. */
    val updateNeedsPermission: Boolean = false,
    /** True when the calibration figure was restored rather than measured. */
    val latencyCalibrationRestored: Boolean = false,
)
