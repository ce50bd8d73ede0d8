package com.belritec.poc.call

import android.content.Context
import android.util.Log
import com.belritec.poc.BuildConfig
import com.belritec.poc.audio.AudioRoute
import com.belritec.poc.audio.AudioRouter
import com.belritec.poc.core.call.CallEvent
import com.belritec.poc.core.call.CallSession
import com.belritec.poc.core.call.CallState
import com.belritec.poc.core.call.CallStateMachine
import com.belritec.poc.core.call.FailureReason
import com.belritec.poc.core.signalling.Answer
import com.belritec.poc.core.signalling.CallDiagnosticReport
import com.belritec.poc.core.signalling.Cancel
import com.belritec.poc.core.signalling.Hangup
import com.belritec.poc.core.signalling.IceCandidate
import com.belritec.poc.core.signalling.IceServersGrant
import com.belritec.poc.core.signalling.IceServersRequest
import com.belritec.poc.core.signalling.Incoming
import com.belritec.poc.core.signalling.Invite
import com.belritec.poc.core.signalling.LatencyCalibration
import com.belritec.poc.core.signalling.LatencyModeStart
import com.belritec.poc.core.signalling.LatencyModeStop
import com.belritec.poc.core.signalling.MeasurementReadiness
import com.belritec.poc.core.signalling.Reject
import com.belritec.poc.core.signalling.Ringing
import com.belritec.poc.core.signalling.SignallingEndpoint
import com.belritec.poc.core.signalling.SignallingError
import com.belritec.poc.core.signalling.SignallingErrorCode
import com.belritec.poc.core.signalling.SignallingMessage
import com.belritec.poc.core.telemetry.JitterBufferDelay
import com.belritec.poc.core.telemetry.RollingLoss
import com.belritec.poc.diagnostics.CallDiagnostics
import com.belritec.poc.latency.CalibrationStore
import com.belritec.poc.latency.CaptureSource
import com.belritec.poc.latency.LatencyMeter
import com.belritec.poc.media.IceConfig
import com.belritec.poc.media.StatsMapper
import com.belritec.poc.media.WebRtcEngine
import com.belritec.poc.media.WebRtcEvents
import com.belritec.poc.signalling.SignallingClient
import com.belritec.poc.signalling.SignallingConnectionState
import com.belritec.poc.update.UpdateCheck
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.SessionDescription

/**
 * The one object that owns a call: the state machine, the signalling client,
 * the WebRTC engine, the audio system, and the foreground service.
 *
 * ## Timers
 *
 * The controller arms its own deadlines:
 *   - a placed call still ringing after [INVITE_TIMEOUT_MS] fails,
 *   - an answered call must reach ACTIVE within [MEDIA_TIMEOUT_MS], and
 *   - a call that was ACTIVE has [ICE_RECOVERY_MS] to recover once ICE
 *     reports disconnection before it is torn down as a dropped path.
 */
class CallController(private val context: Context, private val scope: CoroutineScope, private val identity: String, private val deviceLabel: String, initialEndpoint: SignallingEndpoint = SignallingEndpoint(), initialIceConfig: IceConfig = IceConfig()) {

    internal val machine = CallStateMachine()

    // Mutable so the URL can be repointed while the app runs.
    private var endpoint = initialEndpoint

    internal var signalling = SignallingClient(scope, endpoint)

    private val audioRouter = AudioRouter(context)
    private val incomingAlert = IncomingCallAlert(context)
    private val peers = PeerStore(context)
    private val calibrations = CalibrationStore(context)

    private val _ui = MutableStateFlow(
        CallUiState(
            diagnosticsAutoSend = CallDiagnostics.isAutoSendEnabled(context),
        ),
    )
    val ui: StateFlow<CallUiState> = _ui.asStateFlow()

    private var engine: WebRtcEngine? = null
    private var pendingRemoteOffer: String? = null

    // Completed once our offer or answer is on the wire: the server knows a call only from its invite, so a
    // candidate sent before it would come back as an unknown call.
    private var descriptionSent = CompletableDeferred<Unit>()

    private var statsJob: Job? = null
    private var timeoutJob: Job? = null

    // ICE. The server's grant arrives after registration, so it is held and
    // applied at the next [startMedia] rather than pushed into a live engine.
    private var iceConfig = initialIceConfig
    private var iceConnected = false
    private var remoteAudioArrived = false
    private var answeredAt: Long = 0L

    // Per-call statistics windows and the previous byte counters for bitrate.
    private var loss10s = RollingLoss(10_000L)
    private var loss30s = RollingLoss(30_000L)
    private var jitterBuffer = JitterBufferDelay()
    private var lastBytes: Pair<Long, Long>? = null
    private var lastBytesAt = 0L

    private var selfLoopRouted = false
    private val meter = LatencyMeter(
        context = context,
        onEmitRequested = {},
        prepareSelfLoop = {
            if (machine.state != CallState.IDLE && !machine.state.isTerminal) {
                "routing left alone: call in ${machine.state}"
            } else {
                // The flag records that this meter began self-loop routing, so routing is ended
                // only when it was started here.
                selfLoopRouted = true
                audioRouter.beginSelfLoop()
            }
        },
        releaseSelfLoop = {
            if (selfLoopRouted) {
                // The flag is cleared before the router call, so a repeated end signal does
                // nothing.
                selfLoopRouted = false
                audioRouter.endSelfLoop()
            }
        },
    )

    fun start() {
        scope.launch { signalling.state.collect { onSignallingState(it) } }
        scope.launch { signalling.incoming.collect { onSignalling(it) } }

        // For identifying logcat lines when comparing both devices.
        Log.i(TAG, "local identity: $identity ($deviceLabel)")
        _ui.value = _ui.value.copy(
            localIdentity = identity,
            endpointUrl = endpoint.displayUrl(),
            endpointIsDefault = endpoint == SignallingEndpoint(),
            savedPeers = peers.load(),
            buildLabel = "${BuildConfig.VERSION_NAME} (${BuildConfig.GIT_SHA}) build ${BuildConfig.VERSION_CODE}",
        )
        // Whether incoming calls can alert is shown from the start, not only from the first call event.
        publish()

        // Ask once whether anything newer exists and keep the answer in the UI
        // state, so the heading reads a value instead of waiting on the network.
        scope.launch {
            val r = UpdateCheck.check()
            if (r is UpdateCheck.Result.Newer) {
                _ui.value = _ui.value.copy(newerBuild = "build ${r.versionCode}${if (r.sha.isNotBlank()) " (${r.sha})" else ""}")
            }
        }

        // Restore this phone's last measured loop, if one was saved for this
        // app version.
        val saved = calibrations.load(appVersion())
        if (saved != null) {
            // A saved label that no longer matches a known source falls back to the call's source.
            val source = CaptureSource.entries.firstOrNull { it.label == saved.source }
                ?: CaptureSource.VOICE_COMMUNICATION
            meter.restoreCalibration(saved.millis, source)
            // The source is named only when it is not the one a call uses.
            _ui.value = _ui.value.copy(
                latencyCalibrationRestored = true,
                latencyCalibrationSource = if (source != CaptureSource.VOICE_COMMUNICATION) source.label else null,
            )
            // The restored figure is shown straight away, before any new calibration.
            publishLatency()
        }

        signalling.connect(identity, deviceLabel)
    }

    /**
     * Repoint at a different signalling server.
     *
     * Refused while a call is in progress.
     */
    fun updateEndpoint(endpoint: SignallingEndpoint) {
        // Repointing closes the socket, which would cut the signalling path of a live call.
        if (machine.state != CallState.IDLE && !machine.state.isTerminal) {
            Log.w(TAG, "refusing to repoint signalling during a call in ${machine.state}")
            return
        }
        this.endpoint = endpoint
        Log.i(TAG, "signalling repointed to ${endpoint.displayUrl()}")

        // Release the old socket rather than orphaning it.
        scope.launch {
            // The old client is disconnected and released before the new one is built.
            signalling.disconnect()
            signalling.release()
            signalling = SignallingClient(scope, endpoint)
            // The new client needs its own collectors, because the earlier ones were bound to the
            // replaced instance.
            scope.launch { signalling.state.collect { onSignallingState(it) } }
            scope.launch { signalling.incoming.collect { onSignalling(it) } }
            _ui.value = _ui.value.copy(
                endpointUrl = endpoint.displayUrl(),
                endpointIsDefault = endpoint == SignallingEndpoint(),
            )
            signalling.connect(identity, deviceLabel)
        }
    }

    /** Forgets a remembered peer identity. */
    fun forgetPeer(peer: String) {
        _ui.value = _ui.value.copy(savedPeers = peers.forget(peer))
    }

    fun release() {
        CallService.stop(context)
        incomingAlert.stop()
        cancelTimers()
        engine?.release()
        engine = null
        // Disconnect runs in a coroutine while release is called straight away on the same client.
        scope.launch { signalling.disconnect() }
        signalling.release()
    }

    /** Place a call to [peer]. */
    fun placeCall(peer: String) {
        // Start from a clean machine, whatever the last call ended in.
        machine.reset()

        val session = CallSession(UUID.randomUUID().toString(), peer, CallSession.Direction.OUTGOING)
        if (!machine.on(CallEvent.PlaceCall(session)).accepted) return
        _ui.value = _ui.value.copy(savedPeers = peers.remember(peer))
        publish()

        scope.launch {
            try {
                awaitRelayIfExpected()
                // A call that ended while the grant was awaited gets no media.
                if (machine.state.isTerminal || machine.session !== session) return@launch
                startMedia()
                // If no engine exists, requireNotNull throws, and the catch below turns that into
                // LOCAL_ERROR.
                val offer = requireNotNull(engine).createOffer()
                val sent = signalling.send(Invite(session.callId, peer, offer))
                if (!sent) {
                    // The invite never went on the wire.
                    fail(FailureReason.SIGNALLING_UNREACHABLE)
                    return@launch
                }
                descriptionSent.complete(Unit)
                // This guards only OUTGOING_RINGING, so ringing that ends for any reason makes the
                // deadline harmless.
                armTimeout(INVITE_TIMEOUT_MS, FailureReason.INVITE_TIMEOUT, setOf(CallState.OUTGOING_RINGING))
            } catch (e: Exception) {
                Log.w(TAG, "placeCall failed", e)
                fail(FailureReason.LOCAL_ERROR)
            }
        }
    }

    /** Answer the currently ringing call. */
    fun answer() {
        val session = machine.session ?: return
        // An incoming call can be answered only while its offer is held.
        val offer = pendingRemoteOffer ?: return
        if (!machine.on(CallEvent.LocalAnswer).accepted) return
        _ui.value = _ui.value.copy(savedPeers = peers.remember(session.peerId))
        publish()

        scope.launch {
            try {
                awaitRelayIfExpected()
                // A call that ended while the grant was awaited gets no media.
                if (machine.state.isTerminal || machine.session !== session) return@launch
                startMedia()
                val engine = requireNotNull(engine)
                engine.setRemoteDescription(SessionDescription.Type.OFFER, offer)
                val answer = engine.createAnswer()
                // Setup time is counted from the moment the answer is ready to send.
                answeredAt = System.currentTimeMillis()

                val sent = signalling.send(Answer(session.callId, answer))
                if (!sent) {
                    fail(FailureReason.SIGNALLING_UNREACHABLE)
                    return@launch
                }
                descriptionSent.complete(Unit)
                // The callee waits up to 15 s in CONNECTING for both ICE and remote audio.
                armTimeout(MEDIA_TIMEOUT_MS, FailureReason.MEDIA_TIMEOUT, setOf(CallState.CONNECTING))
            } catch (e: Exception) {
                Log.w(TAG, "answer failed", e)
                fail(FailureReason.LOCAL_ERROR)
            }
        }
    }

    /** Decline the ringing call. */
    fun reject() {
        val session = machine.session ?: return
        // The refusal goes out without waiting, and local teardown does not depend on whether it
        // was sent.
        if (!machine.on(CallEvent.LocalReject).accepted) return
        scope.launch { signalling.send(Reject(session.callId)) }
        teardown()
    }

    /** Hang up whatever is in progress. */
    fun hangUp() {
        val session = machine.session ?: return
        // A call that has not been answered yet is cancelled; anything later is hung up.
        val event = if (machine.state == CallState.OUTGOING_RINGING) CallEvent.LocalCancel else CallEvent.LocalHangup
        if (machine.on(event).accepted) {
            scope.launch {
                signalling.send(
                    if (event == CallEvent.LocalCancel) Cancel(session.callId) else Hangup(session.callId),
                )
            }
            teardown()
        }
    }

    fun reportUpdateProgress(status: String, needsPermission: Boolean = false) { _ui.value = _ui.value.copy(updateStatus = status, updateNeedsPermission = needsPermission) }


    /** Operator intent only: the far end still has to arm or refuse it. */
    fun setMeasurementModeArmed(armed: Boolean) {
        measurementModeArmed = armed
        _ui.value = _ui.value.copy(measurementModeArmed = armed)
    }

    /** Operator intent only; takes effect at the next call. */
    fun setRelayOnlyArmed(armed: Boolean) {
        relayOnlyArmed = armed
        _ui.value = _ui.value.copy(relayOnlyArmed = armed)
    }

    /** Whether a finished call's diagnostic goes to the server unprompted. */
    fun setDiagnosticsAutoSend(enabled: Boolean) {
        CallDiagnostics.setAutoSendEnabled(context, enabled)
        _ui.value = _ui.value.copy(diagnosticsAutoSend = enabled)
    }

    /** Measure this phone's own processing loop. */
    fun calibrateLatency() {
        _ui.value = _ui.value.copy(latencyCalibrationFailed = false, latencyCalibrationSource = null)
        scope.launch {
            // First on the path the call itself uses.
            if (attemptCalibration(CaptureSource.VOICE_COMMUNICATION)) {
                // A calibration on the call's own source needs no source label, which was cleared
                // above.
                storeCalibration(CaptureSource.VOICE_COMMUNICATION)
                return@launch
            }
            // The fallback: the least processed source the meter knows of.
            val fallback = meter.leastProcessedSource()
            Log.w(TAG, "calibration failed on the call's own source; retrying on ${fallback.label}")
            if (attemptCalibration(fallback)) {
                storeCalibration(fallback)
                // Name the source, since it is not the one a call uses.
                _ui.value = _ui.value.copy(latencyCalibrationSource = fallback.label)
                publishLatency()
                return@launch
            }
            _ui.value = _ui.value.copy(latencyCalibrationFailed = true)
            publishLatency()
        }
    }

    /** Persist a successful local loop, labelled with its source. */
    private fun storeCalibration(source: CaptureSource) {
        // Without a figure, nothing is saved.
        val millis = meter.localCalibrationMillis() ?: return
        calibrations.save(millis, source, appVersion(), System.currentTimeMillis())
        // The figure now comes from a fresh run, not from storage.
        _ui.value = _ui.value.copy(latencyCalibrationRestored = false)
        Log.i(TAG, "saved a local loop of $millis ms from ${source.label}")
    }

    private fun appVersion(): String = "rev${CalibrationStore.MEASUREMENT_REVISION}"

    /**
     * Run the loop test on one source; true when it leaves a local loop
     * figure behind.
     */
    private suspend fun attemptCalibration(source: CaptureSource): Boolean {
        if (!meter.startCalibration(source)) {
            Log.w(TAG, "calibration could not open the microphone on ${source.label}")
            return false
        }
        publishLatency()

        // Fifteen polls of 200 ms give the calibration about three seconds.
        repeat(CALIBRATION_POLLS) {
            delay(CALIBRATION_POLL_MILLIS)
            // The meter's own deadline, checked rather than assumed: a stranded
            // mode would reject the next measurement.
            if (meter.calibrationTimedOut()) {
                meter.abandonCalibration()
                publishLatency()
                return false
            }
            publishLatency()
            // Leaving CALIBRATING before the timeout means the meter finished by itself. Success
            // is judged by whether a figure exists.
            if (meter.mode != LatencyMeter.Mode.CALIBRATING) {
                // The calibration finished: a figure was stored, or it was not.
                return meter.localCalibrationMillis() != null
            }
        }
        // When the polls run out, the calibration is abandoned. A figure may still exist, and it
        // is what decides the result.
        meter.abandonCalibration()
        publishLatency()
        return meter.localCalibrationMillis() != null
    }

    /** Run [trips] latency round trips against the far phone. */
    fun measureLatency(trips: Int = DEFAULT_TRIPS) {
        val session = machine.session ?: return
        if (machine.state != CallState.ACTIVE) {
            Log.w(TAG, "latency measurement needs an active call, not ${machine.state}")
            return
        }
        // Without a local loop every trip comes back unmeasured, so refuse early.
        if (meter.localCalibrationMillis() == null) {
            Log.w(TAG, "calibrate before measuring; without it the result is unmeasured by design")
            return
        }
        scope.launch {
            // The start message goes out before the local meter begins measuring, so the far phone
            // can enter echo mode first.
            signalling.send(LatencyModeStart(session.callId, TONE_FREQUENCY_HZ, TONE_DURATION_MILLIS, trips))
            // Hand our own loop figure across before the run starts.
            val local = meter.localCalibrationMillis()
            if (local != null) {
                signalling.send(LatencyCalibration(session.callId, local))
            }
            meter.startMeasuring(trips)
            _ui.value = _ui.value.copy(latencyMeasurementProblem = null)
            publishLatency()

            // Stop the run if progress stands still for MEASURE_STALL_MILLIS.
            var lastProgress = -1
            // The stall deadline is pushed ahead every time progress moves. With 250 ms polls and
            // 8,000 ms allowed, about 32 unchanged polls stop the run.
            var lastProgressAt = System.currentTimeMillis() + MEASURE_STALL_MILLIS
            while (meter.mode == LatencyMeter.Mode.MEASURING) {
                delay(MEASURE_POLL_MILLIS)
                publishLatency()
                val (done, _) = meter.progress()
                if (done != lastProgress) {
                    lastProgress = done
                    lastProgressAt = System.currentTimeMillis() + MEASURE_STALL_MILLIS
                } else if (System.currentTimeMillis() > lastProgressAt) {
                    val why = meter.measurementDiagnostic()
                    Log.w(TAG, "measurement stalled: $why")
                    meter.stop()
                    _ui.value = _ui.value.copy(latencyMeasurementProblem = why)
                    break
                }
                // The meter can leave MEASURING on its own, for example when the run completes.
                // This check ends the loop without waiting for another delay.
                if (meter.mode != LatencyMeter.Mode.MEASURING) break
            }

            // Whatever ended the run, take the far phone back out of echo mode.
            signalling.send(LatencyModeStop(session.callId))
            publishLatency()
        }
    }

    fun stopLatencyMeasurement() {
        val session = machine.session
        meter.stop()
        publishLatency()
        // Without a session, only the local meter is stopped.
        if (session != null) scope.launch { signalling.send(LatencyModeStop(session.callId)) }
    }

    fun selectRoute(route: AudioRoute) {
        audioRouter.select(route)
        publish()
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        engine?.setMicrophoneEnabled(enabled)
        _ui.value = _ui.value.copy(microphoneEnabled = enabled)
    }

    /** Tell the far end whether this call runs in measurement mode. */
    private fun announceMeasurementReadiness() {
        val session = machine.session ?: return
        scope.launch { signalling.send(MeasurementReadiness(session.callId, measurementModeThisCall)) }
    }

    // ICE servers from the server.

    private fun requestIceServers(callId: String?) {
        scope.launch { signalling.send(IceServersRequest(callId)) }
    }

    private fun applyIceServers(grant: IceServersGrant) {
        val granted = grant.servers
        // With no servers granted, the previous ICE configuration is kept and only the UI is told.
        if (granted == null) {
            // Said plainly: silence here would look like "no problem".
            Log.w(TAG, "no ICE servers granted: ${grant.problem ?: "no reason given"}")
            _ui.value = _ui.value.copy(relayAvailable = false, relayProblem = grant.problem)
            return
        }
        iceConfig = iceConfig.copy(
            // Take the union, so a grant never leaves the configured STUN list out.
            stunUrls = (granted.stunUrls + iceConfig.stunUrls).distinct(),
            turnUrls = granted.turnUrls,
            turnUsername = granted.username,
            turnCredential = granted.credential,
        )
        val shape = granted.describe()
        val reason = grant.problem?.let { " ($it)" }.orEmpty()
        Log.i(TAG, "ICE servers granted: $shape$reason")
        _ui.value = _ui.value.copy(
            relayAvailable = iceConfig.hasTurn,
            relayProblem = grant.problem,
        )
    }

    /**
     * Without a relay but registered, ask for the grant and wait up to
     * [RELAY_WAIT_MS] for it before the call goes ahead.
     */
    private suspend fun awaitRelayIfExpected() {
        // A relay that is already present means there is nothing to wait for.
        if (iceConfig.hasTurn) return
        // Without a registered socket there is no grant to await.
        if (!_ui.value.signallingRegistered) return
        val current = machine.session
        // Before a call exists, or for an incoming call, this is the session's id. The request may
        // carry no id at all.
        requestIceServers(current?.callId)

        // This polls every 100 ms for at most 2,000 ms, which is up to 20 checks. The grant is
        // applied by the signalling collector while this coroutine waits.
        val deadline = System.currentTimeMillis() + RELAY_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            if (iceConfig.hasTurn) return
            delay(RELAY_POLL_MS)
        }
        // Go ahead anyway, but say so.
        Log.w(TAG, "placing a call without a relay after waiting $RELAY_WAIT_MS ms")
    }

    // Event routing

    private fun onSignallingState(state: SignallingConnectionState) {
        _ui.value = when (state) {
            is SignallingConnectionState.Registered -> {
                // Idempotent; a failure to start the service is logged, not fatal.
                try {
                    // This is called on every registration. Any failure is caught here so the UI
                    // state below is still updated.
                    CallService.ready(context)
                } catch (t: Throwable) {
                    Log.w(TAG, "could not start the ready service", t)
                }
                // Each registration asks for servers afresh, with no call id attached.
                requestIceServers(null)
                _ui.value.copy(signallingRegistered = true, signallingDetail = null)
            }
            is SignallingConnectionState.Failed -> _ui.value.copy(signallingRegistered = false, signallingDetail = state.reason)
            is SignallingConnectionState.Connecting -> _ui.value.copy(signallingRegistered = false, signallingDetail = "connecting")
            is SignallingConnectionState.Disconnected ->
                _ui.value.copy(signallingRegistered = false, signallingDetail = "disconnected")
        }
    }

    // Operator switches, and what the current call actually runs with.
    private var measurementModeArmed = false
    private var measurementModeThisCall = false
    private var relayOnlyArmed = false

    private fun onSignalling(message: SignallingMessage) {
        when (message) {
            is Incoming -> {
                machine.reset()
                val session = CallSession(message.callId, message.from, CallSession.Direction.INCOMING)
                if (!machine.on(CallEvent.IncomingInvite(session)).accepted) {
                    // Already on a call: decline rather than silently ignore.
                    scope.launch { signalling.send(Reject(message.callId)) }
                    return
                }
                pendingRemoteOffer = message.sdpOffer
                publish()
                // No timeout: the call rings until answered, or until the far
                // end cancels it.
            }

            is Ringing -> {
                machine.on(CallEvent.RemoteRinging)
                publish()
            }

            is Answer -> {
                if (machine.on(CallEvent.RemoteAnswer).accepted) {
                    // On the caller, setup time starts when the far end's answer arrives.
                    answeredAt = System.currentTimeMillis()
                    publish()
                    scope.launch {
                        try {
                            // A missing engine is reported as LOCAL_ERROR through the catch.
                            requireNotNull(engine).setRemoteDescription(
                                SessionDescription.Type.ANSWER,
                                message.sdpAnswer,
                            )
                            armTimeout(MEDIA_TIMEOUT_MS, FailureReason.MEDIA_TIMEOUT, setOf(CallState.CONNECTING))
                        } catch (e: Exception) {
                            Log.w(TAG, "setRemote(answer) failed", e)
                            fail(FailureReason.LOCAL_ERROR)
                        }
                    }
                }
            }

            is IceServersGrant -> applyIceServers(message)

            is MeasurementReadiness -> {
                Log.i(TAG, "far end measurement mode: ${message.measurementMode}")
                _ui.value = _ui.value.copy(remoteMeasurementMode = message.measurementMode)
            }

            is Reject -> if (machine.on(CallEvent.RemoteReject).accepted) teardown()
            is Hangup -> if (machine.on(CallEvent.RemoteHangup).accepted) teardown()
            is Cancel -> if (machine.on(CallEvent.RemoteCancel).accepted) teardown()

            is LatencyModeStart -> {
                // Our part is local: echo what we hear back to the far phone.
                Log.i(TAG, "entering echo mode for a latency run of ${message.plannedTrips}")
                // Echo mode starts as soon as the far phone asks, with no check of the call state.
                meter.startEchoing()
                publishLatency()
                // And hand across our loop figure.
                val session = machine.session
                val local = meter.localCalibrationMillis()
                if (session != null && local != null) {
                    // The loop figure is sent only when there is a call to attach it to and a
                    // calibration exists.
                    scope.launch { signalling.send(LatencyCalibration(session.callId, local)) }
                }
            }

            is LatencyCalibration -> {
                meter.setRemoteCalibration(message.loopMillis)
                publishLatency()
            }
            is LatencyModeStop -> {
                meter.stop()
                publishLatency()
            }

            is IceCandidate -> engine?.addRemoteIceCandidate(
                org.webrtc.IceCandidate(message.sdpMid, message.sdpMLineIndex, message.candidate),
            )

            is SignallingError -> {
                Log.w(TAG, "signalling error ${message.code}: ${message.detail}")

                // A rejected message is shown rather than failing the call.
                if (message.code == SignallingErrorCode.BAD_REQUEST) {
                    // A rejected message does not end the call; it is only shown.
                    _ui.value = _ui.value.copy(signallingDetail = "the server rejected a message: ${message.detail ?: "no detail"}")
                    return
                }

                val reason = when (message.code) {
                    SignallingErrorCode.PEER_UNAVAILABLE -> FailureReason.PEER_UNREACHABLE
                    SignallingErrorCode.NOT_REGISTERED,
                    SignallingErrorCode.IDENTITY_IN_USE,
                    -> FailureReason.SIGNALLING_UNREACHABLE
                    SignallingErrorCode.UNKNOWN_CALL,
                    SignallingErrorCode.ILLEGAL_STATE,
                    -> FailureReason.LOCAL_ERROR
                    // This branch cannot be reached because of the early return above, but it
                    // keeps the when exhaustive.
                    SignallingErrorCode.BAD_REQUEST -> FailureReason.LOCAL_ERROR
                }
                // With no call in progress, an error has no call to fail.
                if (machine.state != CallState.IDLE) fail(reason)
            }

            // The messages this side sends; Registered is read by the client itself.
            else -> Unit
        }
    }

    // Media lifecycle

    private fun startMedia() {
        // A fresh set of windows and reference points for every call.
        loss10s = RollingLoss(10_000L)
        loss30s = RollingLoss(30_000L)
        jitterBuffer = JitterBufferDelay()
        lastBytes = null

        descriptionSent = CompletableDeferred()
        audioRouter.startCall()
        audioRouter.selectPreferredDefault()

        val engine = WebRtcEngine(context, eventsListener())
        // The armed switch is copied here, so changing it mid-call affects only the next call.
        measurementModeThisCall = measurementModeArmed
        engine.initialise(measurementModeThisCall)
        // Relay-only applies only to this engine's copy of the configuration, and the stored ICE
        // settings keep it unset.
        engine.open(iceConfig.copy(forceRelay = relayOnlyArmed))
        this.engine = engine

        // The far end's mode is cleared until its MeasurementReadiness arrives for this call.
        _ui.value = _ui.value.copy(measurementModeThisCall = measurementModeThisCall, remoteMeasurementMode = null)

        CallService.start(context, machine.session?.peerId ?: "call in progress")
        startStatsPolling()
        publish()
    }

    private fun eventsListener(): WebRtcEvents = object : WebRtcEvents {
        override fun onLocalIceCandidate(candidate: org.webrtc.IceCandidate) {
            // Candidates gathered after the call ended are not sent.
            if (!machine.state.isTerminal) {
                // Without a call id there is nothing to tag the candidate with, so it is dropped.
                val callId = machine.session?.callId ?: return
                val described = descriptionSent
                scope.launch {
                    described.await()
                    signalling.send(IceCandidate(callId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
                }
            }
        }

        override fun onIceConnected() {
            iceConnected = true
            // ICE that heals on an active call lifts the network-lost deadline.
            if (machine.state == CallState.ACTIVE) cancelTimers()
            mediaConnectedIfBothArrived()
        }

        override fun onIceFailed() {
            fail(FailureReason.ICE_FAILED)
        }

        override fun onIceDisconnected() {
            // Not an immediate teardown: ICE often heals. Bounded so it cannot hang.
            armTimeout(ICE_RECOVERY_MS, FailureReason.NETWORK_LOST, setOf(CallState.ACTIVE))
        }

        override fun onCapturedAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int) {
            meter.onCapturedAudio(pcm, sampleRateHz, channels)
        }
        override fun onPlayoutAudio(pcm: ByteArray, sampleRateHz: Int, channels: Int) {
            meter.onPlayoutAudio(pcm, sampleRateHz, channels)
        }


        override fun onRemoteAudio() {
            // ACTIVE is declared only when BOTH signals are true, so "connected
            // but no media" is kept apart from a working call.
            remoteAudioArrived = true
            mediaConnectedIfBothArrived()
        }
    }

    private fun mediaConnectedIfBothArrived() {
        // The machine is asked only when both flags are true; the && stops the event from being
        // sent early. Whichever of the two signals arrives second declares ACTIVE.
        if (iceConnected && remoteAudioArrived &&
            machine.on(CallEvent.MediaConnected).accepted
        ) {
            recordSetupTime()
            // Once ACTIVE, any pending invite or media deadline no longer applies.
            cancelTimers()
            // Let the far end know which mode this call runs in.
            announceMeasurementReadiness()
            publish()
        }
    }

    private fun startStatsPolling() {
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                delay(STATS_INTERVAL_MS)
                // A released engine ends the polling loop.
                val engine = engine ?: break
                engine.pollStats { report ->
                    val now = System.currentTimeMillis()
                    val sample = StatsMapper.map(report, now)
                    val rtp = sample.rtp
                    if (rtp != null) {
                        loss10s.add(rtp)
                        loss30s.add(rtp)
                    }
                    val jb = sample.jitterBuffer
                    // When this poll has no jitter-buffer sample, the running median from earlier
                    // polls is shown instead.
                    val jitterP50 = if (jb != null) jitterBuffer.add(jb) else null

                    // Kilobits per second over the interval between polls.
                    val (sentBytes, receivedBytes) = StatsMapper.audioBytes(report)
                    val bitrate = deriveBitrateKbps(sentBytes, receivedBytes, now)
                    val snapshot = sample.snapshot.copy(
                        lossFraction = loss30s.lossFraction(),
                        jitterBufferMeanMillis = jitterP50 ?: jitterBuffer.p50Millis(),
                        payloadBitrateKbps = bitrate,
                        setupSeconds = _ui.value.quality.setupSeconds,
                    )
                    _ui.value = _ui.value.copy(
                        quality = snapshot,
                        negotiatedCodec = sample.negotiatedCodec,
                        iceRoute = sample.iceRoute,
                        iceLocal = sample.iceLocal,
                        iceRemote = sample.iceRemote,
                        concealmentFraction = sample.concealmentFraction,
                        opusCompliance = engine.lastCompliance,
                        lossPercent10s = loss10s.lossPercent(),
                        lossPercent30s = loss30s.lossPercent(),
                    )
                }
            }
        }
    }

    private fun deriveBitrateKbps(sent: Long?, received: Long?, now: Long): Double? {
        // If either counter is missing, the baseline and its timestamp stay untouched, so the next
        // interval spans the gap.
        if (sent == null || received == null) return null
        val previous = lastBytes
        // The reference is replaced before the early returns below, so every successful read moves
        // the baseline on, even one that produces no figure.
        lastBytes = sent to received
        val elapsed = now - lastBytesAt
        lastBytesAt = now
        // The first poll of a call, or a poll with no time elapsed, only sets the baseline and
        // yields no figure. The baseline was already stored above, so the next poll has something
        // to compare against.
        if (previous == null || elapsed <= 0L) return null
        // The received direction only.
        val receivedDelta = (received - previous.second).coerceAtLeast(0L)
        // Kilobits per second, because bytes × 8 over milliseconds equals kbit/s. For example,
        // 4,000 received bytes over a 1,000 ms interval give 32 kbps.
        return (receivedDelta * 8.0) / elapsed
    }
    private fun armTimeout(afterMillis: Long, reason: FailureReason, whileIn: Set<CallState>) {
        // Only one deadline exists at a time. Arming a new one always cancels the previous one,
        // even if the new one is then not armed.
        timeoutJob?.cancel()
        // If the call has already moved past the states this deadline guards, arming it would fail
        // a healthy call later.
        if (machine.state !in whileIn) {
            Log.i(TAG, "not arming $reason: already past it in ${machine.state}")
            timeoutJob = null
            return
        }
        timeoutJob = scope.launch {
            delay(afterMillis)
            // The state is checked again after the delay. A call that has moved on in the meantime
            // is left alone, even if this job was never cancelled.
            if (machine.state in whileIn) fail(reason)
        }
    }

    private fun recordSetupTime() {
        // Zero means no answer time was taken for this call, so no setup time is produced.
        if (answeredAt <= 0L) return
        // This is measured from the callee's ready answer, or from the caller's receipt of that
        // answer, up to ACTIVE. For example, 2,500 ms gives 2.5 s.
        val seconds = (System.currentTimeMillis() - answeredAt) / 1000.0
        // Rejected rather than recorded if the clock moved under us: a negative
        // setup time is worse than a missing one.
        if (seconds < 0.0) return
        _ui.value = _ui.value.copy(quality = _ui.value.quality.copy(setupSeconds = seconds))
        Log.i(TAG, "answer to ACTIVE media: $seconds s")
    }

    private fun cancelTimers() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    // Teardown

    private fun fail(reason: FailureReason) {
        val session = machine.session
        // The state and session are captured before the Failed event changes them. The state
        // decides between Cancel and Hangup; the session supplies the call id.
        val ringing = machine.state == CallState.OUTGOING_RINGING
        // When the server or the peer could not be reached, nothing is sent to the far end.
        val contactFailure = reason == FailureReason.SIGNALLING_UNREACHABLE || reason == FailureReason.PEER_UNREACHABLE
        // A failure that the machine refuses, such as a second one after teardown, does nothing at
        // all.
        if (!machine.on(CallEvent.Failed(reason)).accepted) return
        if (session != null && !contactFailure) {
            // Best effort: if the server is what failed, this is silently dropped.
            scope.launch {
                signalling.send(if (ringing) Cancel(session.callId) else Hangup(session.callId))
            }
        }
        publish()
        teardown()
    }

    /** Return to IDLE and release audio, engine and service. */
    private fun teardown() {
        cancelTimers()
        statsJob?.cancel()
        statsJob = null

        // The call's figures are recorded while they are still in hand.
        val summary = _ui.value
        val localSession = machine.session
        val ended = System.currentTimeMillis()
        val diagnostic = CallDiagnostics.record(context, summary, localSession?.callId, answeredAt, ended)

        // Sent only when auto-send is on; a failed send never blocks cleanup.
        if (diagnostic != null && CallDiagnostics.isAutoSendEnabled(context)) {
            // The machine has not yet received TeardownComplete, so its session here is the same
            // one recorded above.
            val callId = machine.session?.callId
            val localIdentity = _ui.value.localIdentity
            scope.launch {
                try {
                    signalling.send(CallDiagnosticReport(callId, localIdentity, diagnostic))
                } catch (t: Throwable) {
                    Log.w(TAG, "could not send the call diagnostic", t)
                }
            }
        }
        meter.stop()
        // The engine is not reused, so its factory goes with it.
        engine?.release()
        engine = null
        pendingRemoteOffer = null
        // Candidates still held for a description that was never sent are dropped.
        descriptionSent.cancel()
        // Zero means "not answered", which recordSetupTime treats as nothing to record.
        answeredAt = 0L
        iceConnected = false
        remoteAudioArrived = false

        audioRouter.endCall()

        // Back to the ready service while registered, otherwise stop it.
        try {
            if (_ui.value.signallingRegistered) CallService.ready(context) else CallService.stop(context)
        } catch (t: Throwable) {
            Log.w(TAG, "could not return the service to ready", t)
        }

        // This runs only after the engine, audio and service have been released, so IDLE is never
        // published while media is still live.
        machine.on(CallEvent.TeardownComplete)
        publish()
        publishLatency()
    }

    // UI projection

    private fun publishLatency() {
        _ui.value = _ui.value.copy(
            latencyMode = meter.mode,
            latencyProgress = meter.progress(),
            latencyCalibrationMillis = meter.localCalibrationMillis(),
            latencyResult = meter.result(),
        )
    }

    private fun publish() {
        // Every publish starts or stops the incoming alert, so it follows the machine state
        // without separate bookkeeping.
        if (machine.state == CallState.INCOMING_RINGING) {
            incomingAlert.start(machine.session?.peerId ?: "unknown caller")
        } else {
            incomingAlert.stop()
        }
        _ui.value = _ui.value.copy(
            state = machine.state,
            peer = machine.session?.peerId,
            failureReason = machine.failureReason,
            notificationsEnabled = incomingAlert.notificationsEnabled(),
            fullScreenAllowed = incomingAlert.canUseFullScreen(),
            availableRoutes = runCatching { audioRouter.availableRoutes() }.getOrDefault(emptyList()),
            currentRoute = runCatching { audioRouter.currentRoute() }.getOrNull(),
        )
    }

    private companion object {
        const val TAG = "FabCallController"

        /** Default round-trip count for a latency run. */
        const val DEFAULT_TRIPS = 30

        /** Calibration polling: fifteen polls at 200 ms, three seconds in all. */
        const val CALIBRATION_POLLS = 15
        const val CALIBRATION_POLL_MILLIS = 200L

        /**
         * Measurement polling, and how long progress may stand still before
         * the run is called stalled.
         */
        const val MEASURE_POLL_MILLIS = 250L
        const val MEASURE_STALL_MILLIS = 8_000L

        /** The reference tone's parameters, carried to the far phone. */
        const val TONE_FREQUENCY_HZ = 1_000.0
        const val TONE_DURATION_MILLIS = 120

        /**
         * Caller's limit for OUTGOING_RINGING before INVITE_TIMEOUT.
         */
        const val INVITE_TIMEOUT_MS = 30_000L
        /**
         * Limit for CONNECTING to reach ACTIVE after an answer.
         */
        const val MEDIA_TIMEOUT_MS = 15_000L
        /**
         * Grace period after ICE disconnects on an ACTIVE call.
         */
        const val ICE_RECOVERY_MS = 10_000L

        /** Upper bound on waiting for a relay grant before placing a call. */
        const val RELAY_WAIT_MS = 2_000L

        /** How often the relay grant is checked while waiting for it. */
        const val RELAY_POLL_MS = 100L

        /** How often WebRTC stats are polled during a call. */
        const val STATS_INTERVAL_MS = 1_000L
    }
}
