/*
 * Supplies fixed Compose lambdas that each draw one English string in a Text, for use as button
 * contents and slot labels. Most take a RowScope receiver, matching the content slot of Material3
 * buttons. peerIdentity, signallingServer and endpointExample take no receiver, which suits plain
 * label or placeholder slots. Because each is a val on an object, the same lambda instance is
 * returned on every read, and no state or call order is involved.
 */
package com.belritec.poc.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free button and label contents used by CallScreen.kt.
internal object CallScreenLabels {
    /**
     * The RowScope receiver lets this be passed straight as a Material3 Button content argument.
     */
    internal val shareDiagnostics: @Composable RowScope.() -> Unit = {
        Text(
          text = "Share call diagnostics"
        )
    }
    internal val peerIdentity: @Composable () -> Unit = {
        Text(
          text = "Peer identity"
        )
    }
    internal val call: @Composable RowScope.() -> Unit = {
        Text(
          text = "Call"
        )
    }
    internal val answer: @Composable RowScope.() -> Unit = {
        Text(
          text = "Answer"
        )
    }
    internal val reject: @Composable RowScope.() -> Unit = {
        Text(
          text = "Reject"
        )
    }
    internal val cancel: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel"
        )
    }
    internal val endCall: @Composable RowScope.() -> Unit = {
        Text(
          text = "End call"
        )
    }
    internal val measure: @Composable RowScope.() -> Unit = {
        Text(
          text = "Measure"
        )
    }
    internal val allowThenUpdate: @Composable RowScope.() -> Unit = {
        Text(
          text = "Allow, then press Update again"
        )
    }
    internal val updateNow: @Composable RowScope.() -> Unit = {
        Text(
          text = "Update now"
        )
    }
    internal val openPage: @Composable RowScope.() -> Unit = {
        Text(
          text = "Open the page"
        )
    }
    internal val openSettings: @Composable RowScope.() -> Unit = {
        Text(
          text = "Open settings"
        )
    }
    internal val change: @Composable RowScope.() -> Unit = {
        Text(
          text = "Change"
        )
    }
    internal val signallingServer: @Composable () -> Unit = {
        Text(
          text = "Signalling server"
        )
    }
    /**
     * Shows both the plain ws and TLS wss WebSocket schemes as sample input.
     */
    internal val endpointExample: @Composable () -> Unit = {
        Text(
          text = "ws://192.168.1.50:8080 or wss://calls.example.com"
        )
    }
    internal val saveAndReconnect: @Composable RowScope.() -> Unit = {
        Text(
          text = "Save and reconnect"
        )
    }
    /**
     * Kept apart from cancel though it renders the same word, so either can change without
     * affecting the other.
     */
    internal val cancelEndpointEntry: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel"
        )
    }
}
