/*
 * Checks that CalibrationStore returns a saved loop figure only for the version string it was
 * saved under, and that a saved zero figure loads as nothing.
 */
package com.belritec.poc.latency

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalibrationStoreTest {
    @Test
    fun aSavedLoopLoadsOnlyUnderItsOwnVersion() {
        val store = CalibrationStore(ApplicationProvider.getApplicationContext())
        assertNull(store.load("rev1"))
        store.save(42.5, CaptureSource.MIC, "rev1", 1_000L)
        // The source comes back under its short name, so CaptureSource.MIC loads as "mic" beside
        // the figure and the time passed in.
        assertEquals(CalibrationStore.Saved(42.5, "mic", 1_000L), store.load("rev1"))
        assertNull("another app version discards it", store.load("rev2"))
        store.save(0.0, CaptureSource.MIC, "rev1", 2_000L)
        assertNull("a zero loop is no measurement", store.load("rev1"))
    }
}
