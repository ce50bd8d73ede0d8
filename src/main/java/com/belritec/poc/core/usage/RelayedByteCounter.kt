package com.belritec.poc.core.usage

/**
 * Accumulates the bytes a call carried over the TURN relay.
 *
 * Stats arrive as *cumulative* totals; this turns them into a running figure by adding deltas between
 * consecutive reports, and only while the call is relayed.
 */
class RelayedByteCounter {

    /** Cumulative bytes received in the most recent report, or `null` before the first one. */
    private var lastReceivedBytes: Long? = null

    /**
     * Survives onCallEnded, so it sums across calls until reset.
     */
    private var relayedBytes: Long = 0L

    /** Bytes carried by calls that actually used the TURN relay. */
    fun relayedBytes(): Long = relayedBytes

    /**
     * Forgets everything, including the accumulated total.
     */
    fun reset() {
        relayedBytes = 0L
        lastReceivedBytes = null
    }

    /**
     * Folds in the cumulative `bytesReceived` of the call.
     *
     * [relayed] is whether the call currently goes over a TURN relay. Direct samples still move the
     * watermark, but only relayed deltas are added to the total.
     */
    fun record(bytesReceived: Long, relayed: Boolean) {
        require(bytesReceived >= 0) { "bytesReceived must not be negative" }
        val seen = lastReceivedBytes
        // The watermark moves on every report, relayed or not, so a direct stretch is never later
        // credited as relayed.
        lastReceivedBytes = bytesReceived
        // A decrease is treated as a new stream: no delta is added and counting resumes from the
        // new value. E.g. 500 then 200 adds nothing; then 300 adds 100.
        if (seen == null || bytesReceived < seen) return // first report, or a stream restart
        if (relayed) relayedBytes += bytesReceived - seen
    }

    /**
     * Drops the watermark while keeping the accumulated total, so the next call's totals are not
     * diffed against the previous call's last sample.
     */
    fun onCallEnded() {
        // Without this, a new call starting below the old total would be read as a restart, and
        // one starting above would add a bogus delta.
        lastReceivedBytes = null
    }
}
