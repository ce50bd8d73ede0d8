package com.belritec.poc.core.usage

/**
 * Which band a relay usage reading falls into.
 */
enum class BudgetLevel {
    /** Under the warning threshold — nothing to show. */
    OK,

    /** Approaching the allowance. */
    WARNING,

    /** Close enough that the wall is visible. */
    CRITICAL,

    /** The allowance has been passed; relayed traffic is now billed. */
    EXCEEDED,

    /** A read was attempted but failed, so there is no number to show. */
    UNKNOWN,
    ;

    /** Whether this band warrants showing an advisory. */
    val needsAttention: Boolean
        get() = this == WARNING || this == CRITICAL || this == EXCEEDED
}
