/*
 * Checks UpdateCheck.check against a stub server that serves a temporary folder, rewriting
 * latest.txt between calls. A missing or unparsable file gives Unknown. A build number, optionally
 * followed by a second field after a space or tab, gives Newer or UpToDate.
 */
package com.belritec.poc.update

import com.belritec.poc.CallRig
import com.belritec.poc.stubs.SignallingServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsThePublishedLatestTxt() = runBlocking {
        val server = SignallingServer(SignallingServer.Settings(updatesDir = folder.root)).start()
        try {
            // The check reads its base URL from this system property, so it is set before the
            // first call.
            System.setProperty(CallRig.UPDATE_BASE_PROPERTY, server.httpBase)
            assertEquals("nothing published", UpdateCheck.Result.Unknown, UpdateCheck.check())
            val latest = File(folder.root, "latest.txt")
            latest.writeText("69\tabc1234\n")
            // Fields separated by a tab parse the same as fields separated by a space.
            assertEquals(UpdateCheck.Result.Newer(69, "abc1234"), UpdateCheck.check())
            latest.writeText("70")
            // A lone number gives an empty second field.
            assertEquals(UpdateCheck.Result.Newer(70, ""), UpdateCheck.check())
            latest.writeText("68 9168b62")
            // 68 gives UpToDate, where 69 and 70 gave Newer.
            assertEquals(UpdateCheck.Result.UpToDate, UpdateCheck.check())
            latest.writeText("soon")
            assertEquals(UpdateCheck.Result.Unknown, UpdateCheck.check())
        } finally {
            server.stop()
        }
    }
}
