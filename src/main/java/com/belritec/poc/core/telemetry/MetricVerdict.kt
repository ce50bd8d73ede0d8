package com.belritec.poc.core.telemetry

/**
 * One metric, its value, its unit and the tier it lands in (or null when it was not measured).
 */
data class MetricVerdict(
    val metric: String,
    val value: Double?,
    val unit: String,
    val tier: QualityTier?,
) {
    /**
     * This follows the tier, not the value, so it is true exactly when the metric was classified.
     */
    val measured: Boolean get() = tier != null
}
