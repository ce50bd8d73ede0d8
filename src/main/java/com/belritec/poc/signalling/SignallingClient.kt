package com.belritec.poc.signalling

import android.util.Log
import com.belritec.poc.core.signalling.Register
import com.belritec.poc.core.signalling.Registered
import com.belritec.poc.core.signalling.SignallingEndpoint
import com.belritec.poc.core.signalling.SignallingMessage
import com.belritec.poc.core.signalling.signallingJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * WebSocket client that REGISTERs this device with the signalling service and
 * surfaces the relevant [SignallingMessage]s as a coroutine [SharedFlow].
 *
 *  - [connect] opens a WS session to the configured endpoint and sends `REGISTER`.
 *  - Incoming JSON frames decode back into [SignallingMessage] subtypes and are
 *    emitted on [incoming].
 *  - If the socket drops, the connect loop reconnects with exponential backoff
 *    (1s doubled up to 30s) until [disconnect] is called.
 */
class SignallingClient(
    private val scope: CoroutineScope,
    private val endpoint: SignallingEndpoint = SignallingEndpoint(),
) {
    private val client = HttpClient(OkHttp) { install(WebSockets) }

    private val _incoming =
        MutableSharedFlow<SignallingMessage>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
    /** Server-sent signalling messages, decoded. Collect to drive call state. */
    val incoming: SharedFlow<SignallingMessage> = _incoming.asSharedFlow()

    private val _state =
        MutableSharedFlow<SignallingConnectionState>(replay = 1, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** Connection lifecycle for the UI status line. */
    val state: SharedFlow<SignallingConnectionState> = _state.asSharedFlow()

    private var session: WebSocketSession? = null
    private var pump: Job? = null

    /**
     * Start the connect/reconnect loop. Idempotent-ish: calling again while
     * already pumping is a no-op. The loop REGISTERs on every (re)connect.
     */
    fun connect(identity: String, deviceLabel: String) {
        // A finished or cancelled pump is not active, so connect can start a fresh loop after
        // disconnect.
        if (pump?.isActive == true) return
        pump = scope.launch {
            var attempt = 0
            while (isActive) {
                _state.emit(SignallingConnectionState.Connecting)
                try {
                    val s = client.webSocketSession(endpoint.url)
                    session = s
                    // Register identity on every (re)connect.
                    send(Register(identity, deviceLabel))

                    for (frame in s.incoming) {
                        if (frame is Frame.Text) {
                            val text = frame.readText()
                            val msg = try {
                                signallingJson.decodeFromString(SignallingMessage.serializer(), text)
                            } catch (e: Exception) {
                                // Frames that don't decode are skipped.
                                Log.w(TAG, "ignoring unparseable frame: ${e.message}")
                                // Skips this frame only, so one bad frame never tears down the
                                // session.
                                continue
                            }
                            if (msg is Registered) {
                                // A successful REGISTER resets the counter, so a connection that
                                // later drops retries after 1s instead of the last long delay.
                                attempt = 0 // reset backoff on a good registration
                                _state.emit(SignallingConnectionState.Registered(msg.identity))
                            }
                            // The buffer suspends when full, so a slow collector of incoming
                            // stalls this frame loop rather than losing messages.
                            _incoming.emit(msg)
                        }
                    }
                    // Iterator ended without exception: the socket was closed.
                    _state.emit(SignallingConnectionState.Disconnected)
                } catch (e: CancellationException) {
                    // disconnect() cancelled the pump: that is no failure.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "signalling failed", e)
                    _state.emit(SignallingConnectionState.Failed(e.message ?: e.javaClass.simpleName))
                } finally {
                    // Cleared on every exit path so that send() returns false between sessions
                    // instead of writing to a closed socket.
                    session = null
                }
                // On cancellation, stop here rather than scheduling another attempt. A cancel
                // during the delay also ends the loop.
                if (!isActive) break
                // Worked example of the backoff: attempt 0 waits 1000 ms, then 2000, 4000, 8000
                // and 16000. From attempt 5 on the shift stays at 5 (32000 ms), which is capped to
                // 30000 ms.
                val delayMs = backoffMillis(attempt)
                attempt++
                Log.i(TAG, "reconnecting in ${delayMs} ms (attempt $attempt)")
                delay(delayMs)
            }
        }
    }

    /** Exponential backoff: 1s * 2^attempt, capped. */
    private fun backoffMillis(attempt: Int): Long =
        (MIN_BACKOFF_MILLIS shl attempt.coerceAtMost(BACKOFF_DOUBLINGS)).coerceAtMost(MAX_BACKOFF_MILLIS)

    /** Serialize [message] and send on the live session. Returns false if not connected. */
    suspend fun send(message: SignallingMessage): Boolean {
        // The value is read once into a local because the pump coroutine can null out session
        // concurrently.
        val s = session ?: return false
        return try {
            s.send(Frame.Text(signallingJson.encodeToString(SignallingMessage.serializer(), message)))
            true
        } catch (e: Exception) {
            Log.w(TAG, "send failed", e)
            false
        }
    }

    /** Stop reconnecting and close the socket. Safe to call from any state. */
    suspend fun disconnect() {
        try {
            session?.close()
        } catch (e: Exception) {
            // Closing a dead socket may fail; teardown continues regardless.
        }
        session = null
        // Cancelling after the close means the pump's finally runs, and it does not reconnect.
        pump?.cancel()
        pump = null
        _state.emit(SignallingConnectionState.Disconnected)
    }

    /** Fully release the underlying HTTP client. */
    fun release() {
        // After this, connect cannot open new sessions with this instance.
        client.close()
    }

    private companion object {
        const val TAG = "FabSignalling"
        const val MIN_BACKOFF_MILLIS = 1000L
        const val MAX_BACKOFF_MILLIS = 30000L
        /**
         * Keeps the shift below the bit width of a Long. With 5 doublings, 1000 shl 5 = 32000
         * already exceeds MAX_BACKOFF_MILLIS, so the cap is always reached.
         */
        const val BACKOFF_DOUBLINGS = 5
    }
}
