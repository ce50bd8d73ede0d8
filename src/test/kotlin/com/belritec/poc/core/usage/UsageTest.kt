/*
 * Checks RelayBudget's level and message for usage against a 1 000-byte allowance. Also checks
 * RelayedByteCounter's sum of relayed growth across cumulative byte samples.
 */
package com.belritec.poc.core.usage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UsageTest {
    @Test
    fun relayBudgetLevelsAndMessages() {
        fun budget(used: Long?) = RelayBudget(allowanceBytes = 1_000, usedEgressBytes = used)
        // 799 and 800 fall on either side of WARNING, so 80 % of the allowance is inclusive. 834
        // is shown as 83.4 %.
        assertEquals(BudgetLevel.OK, budget(799).level())
        assertNull(budget(799).message())
        assertEquals(BudgetLevel.WARNING, budget(800).level())
        assertTrue(budget(834).message()!!.contains("83.4%"))
        assertEquals(BudgetLevel.CRITICAL, budget(950).level())
        assertEquals(BudgetLevel.EXCEEDED, budget(1_200).level())
        // Remaining bytes stop at zero when use exceeds the allowance.
        assertEquals(0L, budget(1_200).remainingBytes())
        assertEquals(BudgetLevel.UNKNOWN, budget(null).level())
        assertTrue(budget(null).message()!!.contains("unknown"))
    }

    @Test
    fun relayedByteCounterAddsOnlyRelayedDeltas() {
        val counter = RelayedByteCounter()
        // The first sample is a baseline. 300 adds 200; 500 is unrelayed, so it adds nothing but
        // becomes the base. 200 is lower and adds nothing, then 300 adds 100, for a total of 300.
        counter.record(100, relayed = true)
        counter.record(300, relayed = true)
        counter.record(500, relayed = false)
        counter.record(200, relayed = true)
        counter.record(300, relayed = true)
        assertEquals(300L, counter.relayedBytes())
        counter.onCallEnded()
        // After onCallEnded the next sample, 50, is a fresh baseline, so 80 adds 30, giving 330.
        counter.record(50, relayed = true)
        counter.record(80, relayed = true)
        assertEquals(330L, counter.relayedBytes())
        counter.reset()
        assertEquals(0L, counter.relayedBytes())
    }
}
