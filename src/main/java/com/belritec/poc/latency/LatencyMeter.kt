package com.belritec.poc.latency

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.belritec.poc.core.latency.LatencyResult
import com.belritec.poc.core.latency.RoundTrip
import com.belritec.poc.core.latency.RoundTripLatency
import com.belritec.poc.core.latency.StreamDetection
import com.belritec.poc.core.latency.ToneDetector
import com.belritec.poc.core.latency.ToneGenerator
import com.belritec.poc.core.latency.ToneSpec
import com.belritec.poc.core.latency.ToneStreamDetector
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Drives the measurement procedure over the real audio path.
 *
 * The meter owns only the attachment: capture PCM in, tone buffers out, and
 * timestamps between them. The marker's shape, finding it in a recording and
 * the arithmetic live in `core.latency`.
 *
 * Calibration measures a physical loop: the speaker plays into our own
 * microphone, and the time to hear the marker back is kept as the local loop.
 */
class LatencyMeter(
    private val context: Context,
    private val spec: ToneSpec = ToneSpec(),
    private val detector: ToneDetector = ToneDetector(ToneSpec()),
    private val onEmitRequested: () -> Unit = {},
    private val prepareSelfLoop: () -> String = { "no routing control" },
    private val releaseSelfLoop: () -> Unit = {}
    ) {

    enum class Mode { IDLE, CALIBRATING, MEASURING, ECHOING }

    private val accumulator = RoundTripLatency(detector.resolutionMillis)

    /** The marker as 16-bit PCM, generated once and written by the playout thread. */
    private val tone: ShortArray = ToneGenerator.generate(spec)

    /** The marker search over the captured stream. */
    private val stream = ToneStreamDetector(spec, detector)

    @Volatile
    var mode: Mode = Mode.IDLE
        private set

    /** The source the current or last calibration ran against. */
    @Volatile
    var calibrationSource: CaptureSource = CaptureSource.VOICE_COMMUNICATION
        private set

    fun result(): LatencyResult = accumulator.result()

    fun progress(): Pair<Int, Int> = completedTrips to plannedTrips

    /**
     * A one-line summary of how far the measurement got: trips completed
     * against those planned, the loudest tone magnitude heard against the
     * detection floor, and the local loop if it was calibrated.
     */
    fun measurementDiagnostic(): String {
        val done = completedTrips
        val planned = plannedTrips
        val loudest = "%.4f".format(peakMagnitude)
        val loop = localLoopMillis?.let { "%.1f ms".format(it) } ?: "not calibrated"
        return "completed $done of $planned trips, loudest thing heard $loudest " +
            "against a floor of $DETECTION_FLOOR_HINT, local loop $loop"
    }

    /** Hands the assumed far end's loop to the accumulator. */
    fun setRemoteCalibration(millis: Double) {
        accumulator.setRemoteCalibration(millis)
    }

    /** The measured local loop, so a caller can keep it for the next same-geometry run. */
    fun localCalibrationMillis(): Double? = localLoopMillis

    /**
     * Reuse a saved local-loop calibration instead of running one.
     *
     * Only sound while the speaker and microphone geometry is unchanged, and
     * nothing here can tell. Non-positive values are ignored.
     */
    fun restoreCalibration(millis: Double, source: CaptureSource) {
        // A zero or negative saved value would make every loop-based figure meaningless, so it is
        // ignored and any earlier calibration stays.
        if (millis <= 0.0) return
        localLoopMillis = millis
        calibrationSource = source
        accumulator.setLocalCalibration(millis)
        Log.i(TAG, "restored a saved local loop of $millis ms from ${source.label}")
    }

    // Calibration state
    private var localLoopMillis: Double? = null

    private companion object {
        const val TAG = "FabLatencyMeter"

        /** Captured audio to see before the calibration marker is emitted. */
        const val STREAM_WARMUP_MILLIS = 100.0

        /** Give up waiting rather than leave the facility grabbed if nothing is heard. */
        const val CALIBRATION_TIMEOUT_MILLIS = 4_000L

        /** How long to wait for the reader or writer thread to finish. */
        const val CAPTURE_JOIN_MILLIS = 500L

        /** The loop length the guard assumes while no local loop has been measured. */
        const val DEFAULT_GUARD_MILLIS = 80.0

        /** Extra allowance added to the guard after the loop and the tone's length. */
        const val GUARD_MARGIN_MILLIS = 30.0

        /** Passed to the accumulator with every measured round trip. */
        const val MIN_ASSUMED_REMOTE_CONFIDENCE = 4.0

        /** The detection floor, quoted in diagnostics. */
        const val DETECTION_FLOOR_HINT = 0.02

    }

    /** Whether a marker has been written since the stream was last reset. */
    @Volatile
    private var markerEmitted = false
    @Volatile
    private var emittedAtMillis = 0.0
    private var plannedTrips = 0
    private var completedTrips = 0
    // Markers are queued here and written by the playout thread, which also
    // stamps their emit time.
    private val writing = AtomicBoolean(false)

    private val markerRequested = AtomicBoolean(false)
    // Calibration emits its marker once the capture stream has warmed up and
    // playback is running.
    private val awaitingStreamStart = AtomicBoolean(false)

    private val reading = AtomicBoolean(false)

    // What disabling the platform echo canceller and noise suppressor reported.
    private var processingReport: String = "not attempted"
    private var captureRateHz = spec.sampleRateHz
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var reader: Thread? = null
    private var writer: Thread? = null
    // The speaker-to-microphone self-loop. Held during calibration; released
    // when calibration ends or on stop.
    private var selfLoopHeld = false
    // The stream position and wall time of the most recent captured buffer, so
    // other threads can extrapolate the current stream time.
    @Volatile
    private var anchorStreamMillis = 0.0

    @Volatile
    private var anchorWallMillis = 0L

    /**
     * Run the local loop calibration. Returns false when the microphone cannot
     * be opened.
     */
    fun startCalibration(source: CaptureSource = CaptureSource.VOICE_COMMUNICATION): Boolean {
        // The stream and the peak are reset before capture restarts so nothing from an earlier run
        // can count as this calibration's onset or peak.
        resetStream()
        peakMagnitude = 0.0
        calibrationSource = source
        // Any capture left open is closed first, so the new source and its effect settings take
        // hold.
        stopCapture()
        holdSelfLoop()
        if (!startCapture(source)) {
            Log.w(TAG, "could not open the microphone for calibration")
            releaseSelfLoopIfHeld()
            mode = Mode.IDLE
            return false
        }
        mode = Mode.CALIBRATING
        prepareTrack()
        // Nothing guards the calibration marker.
        guardUntilMillis = 0.0
        calibrationDeadlineMillis = System.currentTimeMillis() + CALIBRATION_TIMEOUT_MILLIS
        // The marker is emitted from the capture thread once the stream has warmed up.
        awaitingStreamStart.set(true)
        return true
    }

    private var calibrationDeadlineMillis = 0L

    /** True when calibration has run past its deadline without hearing the marker. */
    fun calibrationTimedOut() =
        mode == Mode.CALIBRATING && System.currentTimeMillis() > calibrationDeadlineMillis

    /**
     * Give up on a calibration that heard nothing: logs what was seen and
     * releases the microphone, the track and the self-loop.
     */
    fun abandonCalibration() {
        if (mode != Mode.CALIBRATING) return
        val source = calibrationSource.label
        val emitted = markerEmitted
        val head = track?.playbackHeadPosition ?: -1
        val peak = peakMagnitude
        Log.w(
            TAG,
            "calibration heard nothing on $source. marker emitted: $emitted, playback head $head frames. " +
                "peak tone magnitude seen was $peak against a detection floor of $DETECTION_FLOOR_HINT " +
                "- a peak near zero means the marker was removed (echo cancellation), " +
                "while a peak just under the floor means the threshold is too strict"
        )
        // Leave calibration before stopping the reader so a late detection is
        // not taken for the local loop.
        mode = Mode.IDLE
        awaitingStreamStart.set(false)
        stopCapture()
        releaseTrack()
        releaseSelfLoopIfHeld()
    }

    /**
     * Route the speaker into the microphone for calibration, once, and log
     * what the routing reported.
     */
    private fun holdSelfLoop() {
        // The flag makes routing happen once per hold, so a second calibration does not call
        // prepareSelfLoop again while the loop is still held.
        if (selfLoopHeld) return
        selfLoopHeld = true
        Log.i(TAG, "calibration routing: ${prepareSelfLoop()}")
    }

    /** Release the loopback if we still own it. Safe to call twice. */
    private fun releaseSelfLoopIfHeld() {
        if (!selfLoopHeld) return
        selfLoopHeld = false
        releaseSelfLoop()
    }

    /** Begin measuring round trips rather than calibrating. */
    fun startMeasuring(trips: Int) {
        // At least one trip is required, because a plan of zero would never end through the
        // completion check.
        require(trips > 0) { "trips must be positive" }
        resetStream()
        accumulator.reset()
        plannedTrips = trips
        completedTrips = 0
        prepareTrack()
        mode = Mode.MEASURING
        // The first marker is sent at once; each later one follows the detection of the one before
        // it.
        emitAndGuard()
    }

    /**
     * Make this side an echo server: every detected marker is answered with
     * one of our own. The accumulator is left alone.
     */
    fun startEchoing() {
        resetStream()
        prepareTrack()
        mode = Mode.ECHOING
        guardUntilMillis = 0.0
    }

    fun stop() {
        mode = Mode.IDLE
        awaitingStreamStart.set(false)
        plannedTrips = 0
        stopCapture()
        releaseTrack()
        releaseSelfLoopIfHeld()
    }

    /**
     * Feed captured 16-bit mono PCM. Ignored while idle.
     */
    fun onCapturedAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int) {
        if (mode == Mode.IDLE) return
        if (channels != 1) {
            Log.w(TAG, "ignoring capture with $channels channels; expected mono")
            return
        }
        // The rate of the first buffer after a reset is kept as the capture rate; later buffers
        // are not checked again.
        if (!sawFirstBuffer) {
            sawFirstBuffer = true
            captureRateHz = sampleRateHz
            if (sampleRateHz != spec.sampleRateHz) {
                // Not fatal, but every figure derived from the marker's rate is now off.
                Log.w(
                    TAG,
                    "capture is $sampleRateHz Hz but the marker assumes ${spec.sampleRateHz} Hz; " +
                        "measurement will be unreliable"
                )
            }
        }
        consume(pcm.toShorts())
    }

    private fun consume(samples: ShortArray) {
        // Raw peak first, because this is the number that diagnoses a failed
        // calibration and it must not depend on being above the floor.
        trackPeak(samples)
        val detection = stream.offer(samples)
        anchorStreamMillis = stream.millisSeen()
        anchorWallMillis = System.currentTimeMillis()
        // Emit a pending calibration marker once the stream has warmed up and
        // playback is running.
        if (stream.millisSeen() >= STREAM_WARMUP_MILLIS && outputWarm()) {
            // compareAndSet makes the calibration marker go out at most once per startCalibration,
            // even though this check runs on every captured buffer.
            if (awaitingStreamStart.compareAndSet(true, false)) emit()
        }
        // A detection earlier than the guard is taken to be a trip's own marker and dropped
        // without changing mode.
        if (detection == null || detection.streamMillis < guardUntilMillis) return
        handleDetection(detection, detection.streamMillis)
    }

    /**
     * Playout audio hook. Measurement and echoing are driven from capture, so
     * nothing is done here.
     */
    fun onPlayoutAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int) {}

    private var sawFirstBuffer = false

    // Detections before this stream time are ignored, so a trip's own marker
    // is not scored again.
    private var guardUntilMillis = 0.0

    private fun handleDetection(detection: StreamDetection, atMillis: Double) {
        when (mode) {
            Mode.CALIBRATING -> {
                // A detection before our marker went out is not the local loop.
                if (!markerEmitted) {
                    Log.i(TAG, "ignoring a detection at $atMillis ms; no marker emitted yet")
                    return
                }
                // The loop is the onset on the capture clock minus the emit stamp on the same
                // clock; a non-positive difference means the onset preceded the stamp, so
                // calibration keeps waiting.
                val local = atMillis - emittedAtMillis
                if (local <= 0) return
                localLoopMillis = local
                accumulator.setLocalCalibration(local)
                Log.i(
                    TAG,
                    "local loop calibrated at $local ms " +
                        "(emit at $emittedAtMillis ms, onset at $atMillis ms, " +
                        "stream seen ${stream.millisSeen()} ms, peak $peakMagnitude, " +
                        "source ${calibrationSource.label})"
                )
                // A successful calibration tears everything down itself, the same way
                // abandonCalibration does, so the caller sees the mode return to IDLE.
                mode = Mode.IDLE
                stopCapture()
                releaseTrack()
                releaseSelfLoopIfHeld()
            }

            Mode.MEASURING -> {
                // Each trip is measured against the most recent emit stamp, which emitAndGuard
                // renews after every completed trip.
                val total = atMillis - emittedAtMillis
                if (total <= 0) return
                accumulator.add(RoundTrip(total, detection.signalToFloor, MIN_ASSUMED_REMOTE_CONFIDENCE))
                completedTrips++
                if (completedTrips >= plannedTrips) {
                    mode = Mode.IDLE
                    releaseTrack()
                    Log.i(TAG, "measurement complete: ${result()}")
                } else {
                    emitAndGuard()
                }
            }

            // Echoing answers every detection past the guard and never touches the accumulator, so
            // it runs until stop.
            Mode.ECHOING -> emitAndGuard()

            Mode.IDLE -> return
        }
    }

    // The anchor is read before emit so the guard is measured from the moment the marker was
    // requested, not from when the writer stamps it.
    private fun emitAndGuard() {
        val anchor = streamNowMillis()
        emit()
        // Ignore detections until the loop (measured, or assumed), the tone's
        // length and a margin have passed.
        val loop = localLoopMillis
        // With no calibration, an 80 ms loop is assumed; for example a measured loop of 120 ms, a
        // tone of 50 ms and the 30 ms margin put the guard 200 ms past the anchor.
        guardUntilMillis = anchor + (loop ?: DEFAULT_GUARD_MILLIS) +
            spec.durationMillis + GUARD_MARGIN_MILLIS
    }

    /**
     * The least processed capture source the device claims to support:
     * UNPROCESSED if advertised, otherwise MIC.
     */
    fun leastProcessedSource(): CaptureSource {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val unprocessed = audioManager
            ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
            ?.equals("true", ignoreCase = true) == true
        Log.i(TAG, "unprocessed capture supported: $unprocessed")
        return if (unprocessed) CaptureSource.UNPROCESSED else CaptureSource.MIC
    }

    /** "Now" on the capture stream's clock, extrapolated from the most recent buffer. */
    private fun streamNowMillis(): Double {
        val last = anchorWallMillis
        // Before any buffer has been captured the anchor wall time is zero, so the stream position
        // seen so far is used instead of extrapolating from the epoch.
        return if (last == 0L) stream.millisSeen()
        else anchorStreamMillis + (System.currentTimeMillis() - last)
    }

    private fun emit() {
        // Queue a marker for the playout thread; only one may be pending.
        prepareTrack()
        // If a marker is already pending, this request is dropped, and the pending marker keeps
        // its own emit time.
        if (!markerRequested.compareAndSet(false, true)) {
            Log.w(TAG, "a marker is already queued; not requesting another")
        }
    }

    // The peak tone magnitude seen during calibration, kept so a failed loop
    // says whether the speaker was never coupled to the mic at all (peak near
    // zero) or was heard faintly below the floor (peak just under it).
    private var peakMagnitude = 0.0

    /** True once the playback head has advanced a tenth of a second. */
    private fun outputWarm() = (track?.playbackHeadPosition ?: 0) >= spec.sampleRateHz / 10

    /**
     * Open the playout track and start the thread that writes silence, or the
     * marker when one is queued.
     */
    private fun prepareTrack() {
        if (track != null) return
        val minimum = AudioTrack.getMinBufferSize(
            spec.sampleRateHz,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minimum <= 0) {
            Log.w(TAG, "AudioTrack reports no usable buffer size")
            return
        }
        val created = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(spec.sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                max(minimum, spec.sampleRateHz / 50 * 2)
            )
            .build()
        track = created
        created.play()
        writing.set(true)
        writer = Thread {
            // The silence and capture chunks are each 10 ms, for example 480 samples at 48 kHz.
            val silence = ShortArray(spec.sampleRateHz / 100)
            while (writing.get()) {
                try {
                    if (markerRequested.compareAndSet(true, false)) {
                        // The emit time is stamped here, on the thread that writes the marker.
                        emittedAtMillis = streamNowMillis()
                        val stamped = emittedAtMillis
                        markerEmitted = true
                        Log.i(
                            TAG,
                            "marker emitted at stream $stamped ms " +
                                "(anchor $anchorStreamMillis ms, age ${
                                    if (anchorWallMillis == 0L) -1L
                                    else System.currentTimeMillis() - anchorWallMillis
                                } ms, head ${created.playbackHeadPosition} frames, mode $mode)"
                        )
                        var offset = 0
                        // A short write is resumed from the returned offset; a zero or negative
                        // return, or writing being cleared by releaseTrack, abandons the rest of
                        // the marker.
                        while (offset < tone.size && writing.get()) {
                            val written = created.write(tone, offset, tone.size - offset)
                            if (written <= 0) break
                            offset += written
                        }
                        onEmitRequested()
                    } else {
                        // A blocking write of ten milliseconds of silence keeps the track fed.
                        created.write(silence, 0, silence.size)
                    }
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "marker writer stopping", e)
                    break
                }
            }
        }.apply {
            name = "fab-latency-playout"
            isDaemon = true
            start()
        }
    }

    private fun startCapture(source: CaptureSource = CaptureSource.VOICE_COMMUNICATION): Boolean {
        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.w(TAG, "no microphone permission; cannot calibrate")
            return false
        }
        val minimum = AudioRecord.getMinBufferSize(
            spec.sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minimum <= 0) {
            Log.w(TAG, "AudioRecord reports no usable buffer size")
            return false
        }
        val created = try {
            AudioRecord(
                source.androidSource,
                spec.sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum, spec.sampleRateHz / 25 * 2)
            )
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord could not be created", e)
            return false
        }
        if (created.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord did not initialise; state ${created.state}")
            created.release()
            return false
        }
        record = created
        disableProcessing(created)
        reading.set(true)
        created.startRecording()

        reader = Thread {
            val chunk = ShortArray(spec.sampleRateHz / 100)
            while (reading.get()) {
                val read = try {
                    created.read(chunk, 0, chunk.size)
                } catch (e: IllegalStateException) {
                    // A read on a recorder that has been stopped or released throws; the reader
                    // exits quietly.
                    return@Thread
                }
                // Only the samples actually read are passed on, so a short read never feeds stale
                // tail data from an earlier chunk.
                if (read > 0) consume(chunk.copyOfRange(0, read))
            }
        }.apply {
            name = "fab-latency-capture"
            isDaemon = true
            start()
        }
        Log.i(TAG, "calibration microphone open at ${spec.sampleRateHz} Hz")
        return true
    }

    // Platform effects attached to the calibration capture session, released
    // when capture stops.
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    /**
     * Turn off the platform echo canceller and noise suppressor on the capture
     * session, and record what each reported.
     */
    private fun disableProcessing(record: AudioRecord) {
        // Each effect is handled on its own so one failure does not hide the other's result.
        val report = mutableListOf<String>()
        val session = record.audioSessionId

        if (AcousticEchoCanceler.isAvailable()) {
            try {
                val canceler = AcousticEchoCanceler.create(session)
                if (canceler != null) {
                    canceler.enabled = false
                    echoCanceler = canceler
                    // The state is read back after disabling, because a platform may refuse to
                    // turn the effect off.
                    val enabled = canceler.enabled
                    report += "aec=" + (if (enabled) "STILL ON" else "off")
                } else {
                    report += "aec=could not attach"
                }
            } catch (e: Exception) {
                report += "aec=failed(${e.message ?: e.javaClass.simpleName})"
            }
        } else {
            report += "aec=unavailable"
        }

        if (NoiseSuppressor.isAvailable()) {
            try {
                val suppressor = NoiseSuppressor.create(session)
                if (suppressor != null) {
                    suppressor.enabled = false
                    noiseSuppressor = suppressor
                    val off = !suppressor.enabled
                    report += "ns=" + (if (off) "off" else "STILL ON")
                } else {
                    report += "ns=could not attach"
                }
            } catch (e: Exception) {
                report += "ns=failed(${e.message ?: e.javaClass.simpleName})"
            }
        } else {
            report += "ns=unavailable"
        }

        processingReport = report.joinToString(" ")
        Log.i(TAG, "calibration audio processing: $processingReport")
    }

    private fun releaseProcessing() {
        try {
            echoCanceler?.enabled = false
            echoCanceler?.release()
        } catch (e: Exception) {
            // Best effort.
        }
        try {
            noiseSuppressor?.enabled = false
            noiseSuppressor?.release()
        } catch (e: Exception) {
            // Best effort.
        }
        echoCanceler = null
        noiseSuppressor = null
    }

    private fun trackPeak(samples: ShortArray) {
        // Windows are taken back to back without overlap, and a tail shorter than one window is
        // skipped, so a buffer smaller than the window contributes nothing.
        if (samples.size < detector.window) return
        var index = 0
        while (index + detector.window <= samples.size) {
            val magnitude = detector.magnitudeAt(samples, index)
            if (magnitude > peakMagnitude) peakMagnitude = magnitude
            index += detector.window
        }
    }

    /** The largest tone magnitude seen since calibration last started. */
    fun peakMagnitudeSeen() = peakMagnitude

    /** What the platform effects reported when capture opened. */
    fun processingReport() = processingReport

    private fun stopCapture() {
        // Effects are released before the recorder whose session they are attached to.
        releaseProcessing()
        reading.set(false)
        // The reader is joined before stop and release so it is not left blocked on a recorder
        // that is being torn down; the join is bounded so stop cannot hang.
        reader?.join(CAPTURE_JOIN_MILLIS)
        reader = null
        try {
            record?.stop()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "record stop", e)
        }
        record?.release()
        record = null
    }

    private fun releaseTrack() {
        writing.set(false)
        // The writer is joined before the track is stopped so no write lands on a released track;
        // its blocking writes last at most about 10 ms of silence or one marker.
        writer?.join(CAPTURE_JOIN_MILLIS)
        writer = null
        // A marker still queued must not go out on the next track.
        markerRequested.set(false)
        try {
            track?.stop()
            track?.release()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "track release", e)
        }
        track = null
    }

    private fun resetStream() {
        stream.reset()
        sawFirstBuffer = false
        markerEmitted = false
        emittedAtMillis = 0.0
        guardUntilMillis = 0.0
    }

    private fun ByteArray.toShorts(): ShortArray {
        val samples = ShortArray(size / 2)
        var i = 0
        while (i < samples.size) {
            // Samples are little-endian: the low byte is masked to unsigned and the high byte
            // keeps its sign. An odd trailing byte is dropped.
            val lo = this[2 * i].toInt() and 0xFF
            val hi = this[2 * i + 1].toInt()
            samples[i] = ((hi shl 8) or lo).toShort()
            i++
        }
        return samples
    }
}
