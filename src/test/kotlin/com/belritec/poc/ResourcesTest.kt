package com.belritec.poc

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringThemeAndBothFileProviderPathsResolve() {
        val context: Context = ApplicationProvider.getApplicationContext()
        assertEquals("FaB Calls", context.getString(R.string.app_name))
        assertEquals("Theme.BelriTec", context.resources.getResourceEntryName(R.style.Theme_BelriTec))
        val diagnostics = File(context.cacheDir, "diagnostics-share/d.txt")
        val update = File(context.cacheDir, "updates/u.apk")
        for ((authority, file) in listOf("com.belritec.poc.diagnostics" to diagnostics, "com.belritec.poc.updates" to update)) {
            val uri = FileProvider.getUriForFile(context, authority, file)
            assertEquals("content", uri.scheme)
            assertTrue(uri.toString().startsWith("content://$authority/"))
        }
    }
}
