package com.belritec.poc

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.belritec.poc.stubs.SpeakerMicLoop
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: runs the app under Robolectric on request, pointed at the replacement server started
 * beforehand (README, "Run it"), with the speaker-to-microphone loop installed:
 *
 *     mvn -q test -Dtest=AppLauncher -Dfab.endpoint=ws://127.0.0.1:8080 -Dfab.identity=alice \
 *         -Dfab.update.base=http://127.0.0.1:8080/calls -Dfab.runSeconds=20
 *
 * `fab.update.base` is read by UpdateCheck itself; the endpoint and identity are written into the
 * app's settings before it starts. At the end it prints what the screen shows and writes
 * target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi", shadows = [SpeakerMicLoop.ShortPcmWrites::class])
class AppLauncher {

    /**
     * Installed before MainActivity starts, so the app's audio goes through the loop from its
     * first frame. It is removed after the test.
     */
    private val presets = object : ExternalResource() {
        override fun before() {
            SpeakerMicLoop.install()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Granted as a person would when asked: calibration needs the microphone, incoming calls the alert.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            // Uses commit, not apply, so the values are stored before the rule launches
            // MainActivity.
            val prefs = MainActivity.prefs(app).edit()
            // An unset property leaves whatever value is already stored.
            System.getProperty("fab.endpoint")?.let { prefs.putString(MainActivity.KEY_ENDPOINT, it) }
            System.getProperty("fab.identity")?.let { prefs.putString(MainActivity.KEY_IDENTITY, it) }
            prefs.commit()
        }

        override fun after() = SpeakerMicLoop.uninstall()
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    // The settings are written before the rule starts MainActivity.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(presets).around(rule)

    @Test
    fun run() {
        // Defaults to 20 s; a value that is not a whole number throws before anything runs.
        val runMillis = (System.getProperty("fab.runSeconds") ?: "20").toLong() * 1000
        val end = System.currentTimeMillis() + runMillis
        println("FaB Calls running for ${runMillis / 1000} s")
        // The main looper runs only when idled, and its clock moves only when told: it is kept with real
        // time, so the server's messages arrive and the app's timers (on lifecycleScope) fire meanwhile.
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            // Advances the looper clock by the real time since the previous step, about 20 ms per
            // pass, so app time tracks wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        // Lets pending work settle before the tree and screenshot are read.
        rule.waitForIdle()

        // The full semantics tree, with no depth limit, so nested call controls are printed too.
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The pixels are real only because the class runs in native graphics mode.
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshots.dir", "target/screenshots"), "app.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
