/*
 * Starts MainActivity under Robolectric against a stub SignallingServer prepared by an outer rule,
 * and drives the call screen through Compose test finders. The outer ExternalResource publishes an
 * update listing and build, creates the CallRig, grants permissions and saves the server's ws URL
 * as the app's endpoint, all before the compose rule launches the activity; it tears them down
 * afterwards. await advances the main looper's clock alongside real time, so delays on
 * lifecycleScope still run. The tests check registration, endpoint changes across a recreate, a
 * call and its debrief share, notification settings and the update flow through the intents the
 * activity starts.
 */
package com.belritec.poc.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belritec.poc.CallRig
import com.belritec.poc.MainActivity
import com.belritec.poc.core.call.CallState
import com.belritec.poc.stubs.SignallingServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as it starts: MainActivity with its controller on the replacement server, driven through the call screen. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    /**
     * The stub server serves this directory as its updates directory.
     */
    private val updates = Files.createTempDirectory("updates").toFile()
    /**
     * Set in the outer rule's before, which runs ahead of both the activity launch and the test
     * body.
     */
    private lateinit var rig: CallRig

    // The server, and the app's endpoint pointed at it, must exist before the rule starts MainActivity.
    private val server = object : ExternalResource() {
        override fun before() {
            // Read as build 99 with abc1234, the values the update banner test expects to see.
            File(updates, "latest.txt").writeText("99 abc1234\n")
            // This text is what the installer's content URI must serve back.
            File(updates, "install").writeText("the published build")
            rig = CallRig(SignallingServer.Settings(updatesDir = updates))
            // The first request in a fresh sandbox loads the server's classes, which can outlast UpdateCheck's timeout.
            URL("${rig.server.httpBase}/latest.txt").readText()
            // As the user would have granted them, so the start asks for nothing.
            shadowOf(rig.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            // commit writes synchronously, so the endpoint is saved before MainActivity reads it.
            MainActivity.prefs(rig.context).edit().putString(MainActivity.KEY_ENDPOINT, rig.server.wsUrl).commit()
        }

        override fun after() {
            rig.close()
            // Runs after the compose rule has finished with the activity.
            updates.deleteRecursively()
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer server rule wraps the compose rule, so setup comes before the launch and teardown
     * comes after the activity is done.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    /**
     * Checks for matching semantics nodes without asserting, so it can be polled; substring
     * matches part of a node's text.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper's clock keeping pace, since the app's delays run on lifecycleScope. */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            // Each step idles 20 ms of virtual looper time and sleeps 20 ms of real time, so
            // posted delays and server traffic both advance; the wait fails after 30 s of real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun awaitShown(text: String, substring: Boolean = false) = await(text) { shown(text, substring) }

    /**
     * The identity the app saved; tests read it only after Registered is shown.
     */
    private fun identity() = MainActivity.prefs(rig.context).getString(MainActivity.KEY_IDENTITY, null)!!

    /**
     * Returns the next intent the activity started, or null if there is none; each call consumes
     * one intent.
     */
    private fun nextStarted(): Intent? = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun startRegistersAndShowsIdentityWithNothingToShare() {
        awaitShown("Registered")
        assertTrue(identity().isNotBlank())
        rule.onNodeWithText("This phone: ${identity()}").assertExists()
        rule.onNodeWithText("Server ${rig.server.wsUrl}").assertExists()

        rule.onNodeWithText("Share call diagnostics").performScrollTo().performClick()
        // Before any call, the share button reports that there is nothing to share instead of
        // opening a chooser.
        rule.onNodeWithText("No call diagnostics yet: nothing to share").assertExists()
    }

    @Test
    fun changeRefusesABadUrlAndKeepsAGoodOneAcrossARestart() {
        awaitShown("Registered")
        val first = identity()
        val other = SignallingServer().start()
        try {
            rule.onNodeWithText("Change").performClick()
            // An http URL with the other server's host and port, refused below because of its
            // scheme.
            rule.onNodeWithTag("endpoint").performTextInput("http://${other.wsUrl.substringAfter("://")}")
            rule.onNodeWithText("Save and reconnect").performClick()
            rule.onNodeWithText("Use ws:// or wss:// followed by a host").assertExists()

            rule.onNodeWithTag("endpoint").performTextReplacement(other.wsUrl)
            rule.onNodeWithText("Save and reconnect").performClick()
            // The dialog closes as soon as a valid URL is saved.
            assertTrue(!shown("Save and reconnect"))
            awaitShown("Server ${other.wsUrl}")

            // A new activity builds a new controller from what was saved.
            rule.activityRule.scenario.recreate()
            awaitShown("Server ${other.wsUrl}")
            awaitShown("Registered")
            // The recreated activity keeps the identity from the first start.
            rule.onNodeWithText("This phone: $first").assertExists()
        } finally {
            other.stop()
        }
    }

    @Test
    fun aCallPlacedFromTheScreenReachesTheFarEndAndLeavesADebriefToShare() {
        // The far end is a rig controller registered on the same server as the app.
        val far = rig.controller("far")
        rig.awaitRegistered(far)
        awaitShown("Registered")

        rule.onNodeWithTag("peer").performTextInput("far")
        rule.onNodeWithText("Call").performScrollTo().performClick()
        await("the far end ringing") { far.ui.value.state == CallState.INCOMING_RINGING }
        // The far end sees the app's saved identity as the caller.
        assertEquals(identity(), far.ui.value.peer)

        awaitShown("Calling far")
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        await("the far end cancelled") { far.ui.value.state != CallState.INCOMING_RINGING }
        // The cancelled attempt still leaves a debrief, so sharing opens a chooser instead of the
        // nothing-to-share message.
        rule.onNodeWithText("Share call diagnostics").performScrollTo().performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
    }

    @Test
    fun whereCallsCannotAlertOpenSettingsLeadsToTheNotificationSettings() {
        awaitShown("Registered")
        // With notifications disabled, calls cannot alert, and the screen offers Open settings
        // once the call state changes.
        shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The alert state is read as the call state changes; a call to nobody fails by name.
        rule.onNodeWithTag("peer").performTextInput("nobody")
        rule.onNodeWithText("Call").performScrollTo().performClick()
        // No peer named nobody is registered, so the call fails with this reason.
        awaitShown("Call failed: PEER_UNREACHABLE")

        rule.onNodeWithText("Open settings").performScrollTo().performClick()
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        // The settings intent names this app's package.
        assertEquals(rule.activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun updateNowAsksForInstallPermissionThenOpensTheInstaller() {
        // The banner appears once the check finds build 99 published.
        awaitShown("A newer build is out: build 99 (abc1234)")
        rule.onNodeWithText("Update now").performClick()
        awaitShown("Allow, then press Update again")
        // Without install permission, the first press only relabels the button and starts nothing.
        assertEquals(null, nextStarted())
        rule.onNodeWithText("Allow, then press Update again").performClick()
        val permission = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        // The next press opens the unknown-sources setting for this app's package.
        assertEquals("package:${rule.activity.packageName}", permission.dataString)

        // With the permission granted, the next press fetches the published build and opens the
        // installer.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Allow, then press Update again").performClick()
        awaitShown("the installer is open", substring = true)
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.belritec.poc.updates/updates/fab-calls.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val served = rule.activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes().decodeToString() }
        // The installer reads the build through the app's own provider with a read grant, and gets
        // the text the server published.
        assertEquals("the published build", served)
    }
}
