/*
 * Checks the tier names LatencyResult gives at and around each boundary, and that a result without
 * a median is unmeasured and has no tier.
 */
package com.belritec.poc.core.latency

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class LatencyResultTest {
    /**
     * The same value fills all four latency fields; the other arguments stay fixed.
     */
    private fun result(median: Double?) = LatencyResult(median, median, median, median, 1, 0, 10.0, 2.5)

    @Test
    fun tiersAreInclusiveAndUnmeasuredHasNone() {
        // 150 and 250 stay in the lower tier while 250.1 falls to the next, so each upper bound is
        // inclusive.
        assertEquals("excellent", result(120.0).tier())
        assertEquals("acceptable", result(150.0).tier())
        assertEquals("degraded", result(250.0).tier())
        assertEquals("fail on a clean network", result(250.1).tier())
        assertNull(result(null).tier())
        assertFalse(result(null).measured)
    }
}
