package com.belritec.poc.core.telemetry

/**
 * The four quality tiers, best first.
 *
 * Declaration order matters: the largest ordinal is the worst tier, so `maxByOrNull` on the
 * ordinal yields the worst tier reached.
 */
enum class QualityTier {
    /**
     * Do not reorder these constants, because the worst-tier logic compares them by ordinal.
     */
    EXCELLENT,
    ACCEPTABLE,
    DEGRADED,
    FAIL_CLEAN_NETWORK,
    ;

    val isFailing: Boolean get() = this == FAIL_CLEAN_NETWORK
}
