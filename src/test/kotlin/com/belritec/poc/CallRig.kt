package com.belritec.poc

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belritec.poc.call.CallController
import com.belritec.poc.core.signalling.SignallingEndpoint
import com.belritec.poc.media.IceConfig
import com.belritec.poc.stubs.SignallingServer
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The replacement signalling server on a free loopback port, and controllers joined to it as the app joins them. */
class CallRig(settings: SignallingServer.Settings = SignallingServer.Settings()) : Closeable {
    /**
     * Started on construction; every controller from this rig talks to this server only.
     */
    val server = SignallingServer(settings).start()
    /**
     * SupervisorJob, so one failing coroutine does not cancel the other controllers' work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val context: Context = ApplicationProvider.getApplicationContext()
    private val controllers = mutableListOf<CallController>()

    init {
        // Set before any controller exists, so update checks reach this server.
        System.setProperty(UPDATE_BASE_PROPERTY, server.httpBase)
    }

    /** A started controller for [identity], registered once [awaitRegistered] returns. */
    fun controller(identity: String, iceConfig: IceConfig = IceConfig(stunUrls = emptyList())): CallController =
        CallController(context, scope, identity, "test device", SignallingEndpoint(server.wsUrl), iceConfig)
            .also { controllers += it; it.start() }

    /**
     * Passes only when every controller given has registered.
     */
    fun awaitRegistered(vararg controllers: CallController) =
        await("registration") { controllers.all { it.ui.value.signallingRegistered } }

    /** Polls [condition], idling the main looper between polls, until it holds or [timeoutMillis] pass. */
    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // The deadline is checked only after the condition fails, so a condition met late
            // still passes.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    override fun close() {
        // Controllers are released while the scope and server are still up; the server stops last.
        controllers.forEach { it.release() }
        scope.cancel()
        server.stop()
    }

    companion object {
        const val UPDATE_BASE_PROPERTY = "fab.update.base"
    }
}
