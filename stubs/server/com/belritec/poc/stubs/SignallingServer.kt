// STAND-IN: this replaces the FaB Calls signalling server and the update server, which are outside code that can't be
// had. It is a small working replacement on ktor's server, bound to a loopback port: it routes the app's signalling
// messages between registered identities, grants ICE servers from its own settings, keeps diagnostic reports in a
// file, and serves an update folder over plain HTTP. Not the real server: no authentication, and calls live in memory only.
package com.belritec.poc.stubs

import com.belritec.poc.core.signalling.Answer
import com.belritec.poc.core.signalling.CallDiagnosticReport
import com.belritec.poc.core.signalling.Cancel
import com.belritec.poc.core.signalling.Hangup
import com.belritec.poc.core.signalling.IceCandidate
import com.belritec.poc.core.signalling.IceServers
import com.belritec.poc.core.signalling.IceServersGrant
import com.belritec.poc.core.signalling.IceServersRequest
import com.belritec.poc.core.signalling.Incoming
import com.belritec.poc.core.signalling.Invite
import com.belritec.poc.core.signalling.LatencyCalibration
import com.belritec.poc.core.signalling.LatencyModeStart
import com.belritec.poc.core.signalling.LatencyModeStop
import com.belritec.poc.core.signalling.MeasurementReadiness
import com.belritec.poc.core.signalling.Register
import com.belritec.poc.core.signalling.Registered
import com.belritec.poc.core.signalling.Reject
import com.belritec.poc.core.signalling.Ringing
import com.belritec.poc.core.signalling.SignallingError
import com.belritec.poc.core.signalling.SignallingErrorCode
import com.belritec.poc.core.signalling.SignallingMessage
import com.belritec.poc.core.signalling.signallingJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking

/**
 * The replacement signalling server: a WebSocket at "/" speaking [SignallingMessage]s in [signallingJson], and plain
 * HTTP GET of [Settings.updatesDir]'s files under "/calls/". [start] binds 127.0.0.1 (port 0 = a free one).
 */
class SignallingServer(private val settings: Settings = Settings()) {

    /** What the server grants and where it keeps things, given at start. */
    data class Settings(
        val port: Int = 0,
        val stunUrls: List<String> = emptyList(),
        val turnUrls: List<String> = emptyList(),
        val turnUsername: String? = null,
        val turnCredential: String? = null,
        val reportFile: File? = null,
        val updatesDir: File? = null,
    )

    /** Identity → its live connection. */
    private val connections = ConcurrentHashMap<String, WebSocketSession>()

    /** Call id → (caller, callee) identities, from invite until reject, hangup or cancel. */
    private val calls = ConcurrentHashMap<String, Pair<String, String>>()

    private var server: EmbeddedServer<*, *>? = null

    var port: Int = 0
        private set
    val wsUrl: String get() = "ws://$HOST:$port"
    val httpBase: String get() = "http://$HOST:$port/calls"

    fun start(): SignallingServer {
        val started = embeddedServer(CIO, port = settings.port, host = HOST) {
            install(WebSockets)
            routing {
                webSocket("/") { serve(this) }
                get("/calls/{file}") {
                    // Only a file lying in the folder itself: the name may not lead out of it (an encoded "../").
                    val name = call.parameters["file"]
                    val file = settings.updatesDir?.listFiles()?.firstOrNull { it.isFile && it.name == name }
                    if (file != null) call.respondFile(file) else call.respond(HttpStatusCode.NotFound)
                }
            }
        }.start(wait = false)
        server = started
        port = runBlocking { started.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(0, 1_000)
        server = null
    }

    /** One connection: register first, then route; its identity is freed when it closes. */
    private suspend fun serve(session: WebSocketSession) {
        var identity: String? = null
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                val message = try {
                    signallingJson.decodeFromString(SignallingMessage.serializer(), text)
                } catch (e: IllegalArgumentException) {
                    session.refuse(SignallingErrorCode.BAD_REQUEST, null, e.message)
                    continue
                }
                if (message is Register) {
                    val holder = connections.putIfAbsent(message.identity, session)
                    if (holder != null && holder !== session) {
                        session.refuse(SignallingErrorCode.IDENTITY_IN_USE, null, "${message.identity} is taken")
                        continue
                    }
                    if (identity != null && identity != message.identity) connections.remove(identity, session)
                    identity = message.identity
                    session.reply(Registered(message.identity))
                    continue
                }
                val self = identity
                if (self == null) {
                    session.refuse(SignallingErrorCode.NOT_REGISTERED, null, "send register first")
                    continue
                }
                handle(session, self, message, text)
            }
        } finally {
            identity?.let { connections.remove(it, session) }
        }
    }

    private suspend fun handle(session: WebSocketSession, self: String, message: SignallingMessage, text: String) {
        val callId = when (message) {
            is Invite -> {
                // Remembered before the callee hears of it, so a quick answer finds the call.
                calls[message.callId] = self to message.to
                val callee = connections[message.to]
                if (callee != null && callee.deliver(Incoming(message.callId, self, message.sdpOffer).encoded())) {
                    session.reply(Ringing(message.callId))
                } else {
                    calls.remove(message.callId)
                    session.refuse(SignallingErrorCode.PEER_UNAVAILABLE, message.callId, "${message.to} is offline")
                }
                return
            }
            is IceServersRequest -> return session.reply(grant())
            is CallDiagnosticReport -> return keep(message)
            is Answer -> message.callId
            is Reject -> message.callId
            is Hangup -> message.callId
            is Cancel -> message.callId
            is IceCandidate -> message.callId
            is LatencyModeStart -> message.callId
            is LatencyModeStop -> message.callId
            is LatencyCalibration -> message.callId
            is MeasurementReadiness -> message.callId
            // What only the server sends (registered, incoming, ringing, grant, error).
            else -> return session.refuse(SignallingErrorCode.BAD_REQUEST, null, "not a client message")
        }
        val other = calls[callId]?.let { (caller, callee) ->
            when (self) {
                caller -> callee
                callee -> caller
                else -> null
            }
        }
        if (other == null) return session.refuse(SignallingErrorCode.UNKNOWN_CALL, callId, "no call $callId of yours")
        if (message is Reject || message is Hangup || message is Cancel) calls.remove(callId)
        // Forwarded as it came, so the other party reads exactly what was sent.
        if (connections[other]?.deliver(text) != true) {
            session.refuse(SignallingErrorCode.PEER_UNAVAILABLE, callId, "$other is offline")
        }
    }

    private fun grant(): IceServersGrant {
        val user = settings.turnUsername
        val credential = settings.turnCredential
        if (settings.turnUrls.isEmpty() || user.isNullOrBlank() || credential.isNullOrBlank()) {
            return IceServersGrant(problem = "no TURN relay is configured on the server")
        }
        return IceServersGrant(servers = IceServers(settings.stunUrls + settings.turnUrls, user, credential))
    }

    private fun keep(report: CallDiagnosticReport) {
        val file = settings.reportFile ?: return
        synchronized(this) {
            val head = "=== ${Instant.now()} identity=${report.identity} callId=${report.callId ?: "none"}"
            file.appendText("$head\n${report.body}\n\n")
        }
    }

    private fun SignallingMessage.encoded() = signallingJson.encodeToString(SignallingMessage.serializer(), this)

    private suspend fun WebSocketSession.reply(message: SignallingMessage) {
        deliver(message.encoded())
    }

    private suspend fun WebSocketSession.refuse(code: SignallingErrorCode, callId: String?, detail: String?) =
        reply(SignallingError(callId, code, detail))

    /** False when the connection is already gone. */
    private suspend fun WebSocketSession.deliver(text: String): Boolean =
        runCatching { send(Frame.Text(text)) }.isSuccess

    companion object {
        private const val HOST = "127.0.0.1"

        /** `--port N --stun URL --turn URL --turn-user U --turn-credential C --reports FILE --updates DIR`; blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            var settings = Settings(port = 8080)
            val rest = args.iterator()
            while (rest.hasNext()) {
                val flag = rest.next()
                require(rest.hasNext()) { "$flag needs a value" }
                val value = rest.next()
                settings = when (flag) {
                    "--port" -> settings.copy(port = value.toInt())
                    "--stun" -> settings.copy(stunUrls = settings.stunUrls + value)
                    "--turn" -> settings.copy(turnUrls = settings.turnUrls + value)
                    "--turn-user" -> settings.copy(turnUsername = value)
                    "--turn-credential" -> settings.copy(turnCredential = value)
                    "--reports" -> settings.copy(reportFile = File(value))
                    "--updates" -> settings.copy(updatesDir = File(value))
                    else -> throw IllegalArgumentException("unknown flag $flag")
                }
            }
            val server = SignallingServer(settings).start()
            println("signalling: ${server.wsUrl}")
            println("updates:    ${server.httpBase}")
            CountDownLatch(1).await()
        }
    }
}
