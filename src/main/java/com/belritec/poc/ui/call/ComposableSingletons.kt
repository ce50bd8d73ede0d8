package com.belritec.poc.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Capture-free button and label contents used by CallScreen.kt.
internal object `ComposableSingletons$CallScreenKt` {
    /**
     * None of these values captures state, so one shared instance serves every composition and
     * recomposition. Editing a text here changes it wherever that value is referenced.
     */
    internal val `lambda$1574248457`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Share call diagnostics"
        )
    }
    /**
     * A plain () -> Unit fits slots outside a Row, such as a field label, unlike the RowScope
     * values used as button content.
     */
    internal val `lambda$979533022`: @Composable () -> Unit = {
        Text(
          text = "Peer identity"
        )
    }
    internal val `lambda$211728820`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Call"
        )
    }
    internal val `lambda$-1457777784`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Answer"
        )
    }
    internal val `lambda$-2618486`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Reject"
        )
    }
    internal val `lambda$1396271392`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel"
        )
    }
    internal val `lambda$-1961821039`: @Composable RowScope.() -> Unit = {
        Text(
          text = "End call"
        )
    }
    internal val `lambda$591719548`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Measure"
        )
    }
    /**
     * This label tells the user to press Update a second time after granting access.
     */
    internal val `lambda$1884028176`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Allow, then press Update again"
        )
    }
    internal val `lambda$1561258819`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Update now"
        )
    }
    internal val `lambda$1121691905`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Open the page"
        )
    }
    internal val `lambda$608134239`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Open settings"
        )
    }
    internal val `lambda$298106465`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Change"
        )
    }
    internal val `lambda$517806936`: @Composable () -> Unit = {
        Text(
          text = "Signalling server"
        )
    }
    /**
     * Example entry showing both the ws and wss schemes, with host and optional port.
     */
    internal val `lambda$1804289241`: @Composable () -> Unit = {
        Text(
          text = "ws://192.168.1.50:8080 or wss://calls.example.com"
        )
    }
    internal val `lambda$-577747234`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Save and reconnect"
        )
    }
    /**
     * Same text as the earlier Cancel value but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda$-680037476`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel"
        )
    }
}
