/*
 * Checks that the app name string and theme resolve. Also checks that each of the two
 * file-provider authorities is registered in the manifest with a path file whose cache-path entry
 * names the expected directory.
 */
package com.belritec.poc

import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringThemeAndBothFileProviderPathsResolve() {
        val context: Context = ApplicationProvider.getApplicationContext()
        assertEquals("FaB Calls", context.getString(R.string.app_name))
        assertEquals("Theme.BelriTec", context.resources.getResourceEntryName(R.style.Theme_BelriTec))
        // Each provider's path file, as FileProvider reads it from the manifest's meta-data.
        for ((authority, path) in listOf("com.belritec.poc.diagnostics" to "diagnostics-share/", "com.belritec.poc.updates" to "updates/")) {
            val provider = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
            val xml = provider.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")!!
            // Skips parser events until the first cache-path start tag, so only that first entry's
            // path attribute is compared.
            while (xml.next() != XmlPullParser.START_TAG || xml.name != "cache-path") Unit
            assertEquals(path, xml.getAttributeValue(null, "path"))
        }
    }
}
