package com.belritec.poc.core.usage

/**
 * Reads a TURN relay egress usage figure against the documented free egress allowance and says how
 * close we are.
 *
 * ### Which number is being compared
 * Only **egress** counts against the allowance, so the caller passes [usedEgressBytes] rather than a
 * sum of ingress and egress.
 *
 * ### The allowance is a documented figure, not a measured one
 * [DOCUMENTED_FREE_ALLOWANCE_BYTES] is a documented figure, so anything keyed off it is an estimate,
 * which is why [level] starts well before the wall.
 *
 * The allowance is overridable, so a changed figure is a configuration value in one place.
 */
data class RelayBudget(
    /** The free monthly egress allowance to compare against, in bytes. */
    val allowanceBytes: Long = DOCUMENTED_FREE_ALLOWANCE_BYTES,
    /** Observed egress for the current window, or `null` when it could not be read. */
    val usedEgressBytes: Long? = null,
) {
    init {
        // A zero allowance would make fraction() divide by zero.
        require(allowanceBytes > 0) { "allowanceBytes must be positive" }
        require(usedEgressBytes == null || usedEgressBytes >= 0) { "usage must not be negative" }
    }

    /** Fraction of the allowance used, or `null` when usage is unknown. */
    fun fraction(): Double? = usedEgressBytes?.let { it.toDouble() / allowanceBytes }

    fun level(): BudgetLevel {
        // Unknown usage never falls through to OK.
        val used = fraction() ?: return BudgetLevel.UNKNOWN
        return when {
            // Checked highest first, so each band is exclusive: 0.95 is CRITICAL, not WARNING.
            used >= 1.0 -> BudgetLevel.EXCEEDED
            used >= CRITICAL_FRACTION -> BudgetLevel.CRITICAL
            used >= WARNING_FRACTION -> BudgetLevel.WARNING
            else -> BudgetLevel.OK
        }
    }

    /** Bytes left before the wall, or `null` when usage is unknown. Floors at zero once exceeded. */
    fun remainingBytes(): Long? = usedEgressBytes?.let { (allowanceBytes - it).coerceAtLeast(0L) }

    /**
     * Advisory text, or `null` when there is nothing to say — which is only the case under
     * [BudgetLevel.OK]. An unknown reading is not reported as OK: "we could not read the meter" and
     * "usage is low" lead to opposite decisions.
     */
    fun message(): String? {
        // Read once and reused for the text; level() computes it again from the same immutable
        // fields.
        val used = fraction()
        return when (level()) {
            BudgetLevel.OK -> null
            BudgetLevel.UNKNOWN ->
                "TURN relay usage is unknown — the usage query failed, so this is not a report of low usage."
            BudgetLevel.WARNING ->
                "TURN relay egress is at ${percent(used)} of the monthly free allowance."
            BudgetLevel.CRITICAL ->
                "TURN relay egress is at ${percent(used)} of the monthly free allowance. " +
                    "Relayed calls will start being charged soon."
            BudgetLevel.EXCEEDED ->
                "TURN relay egress has passed the monthly free allowance (${percent(used)}). " +
                    "Further relayed traffic is billed."
        }
    }

    /**
     * Renders 0.834 as "83.4%"; "?" is unreachable from the banded branches since they imply a
     * known fraction.
     */
    private fun percent(fraction: Double?): String =
        if (fraction == null) "?" else "%.1f%%".format(fraction * 100)

    companion object {
        /**
         * The documented free egress allowance: 1 TB per month.
         *
         * This is the *documented* figure, so it is an estimate rather than a measurement.
         */
        const val DOCUMENTED_FREE_ALLOWANCE_BYTES: Long = 1_000_000_000_000L

        /** Where the advisory starts. */
        const val WARNING_FRACTION: Double = 0.80

        /** Where the advisory turns critical, short of the allowance itself. */
        const val CRITICAL_FRACTION: Double = 0.95

        // Decimal: 1.5e9 bytes reads as 1.5 GB.
        private const val BYTES_PER_GIGABYTE = 1_000_000_000.0

        /** Bytes to decimal gigabytes (1 GB = 1e9, not 1 GiB). */
        fun bytesToGigabytes(bytes: Long): Double = bytes / BYTES_PER_GIGABYTE
    }
}
