// STAND-IN for libwebrtc's org.webrtc stats types (RTCStats, RTCStatsReport, RTCStatsCollectorCallback). Not
// libwebrtc: plain holders; PeerConnection.getStats fills them from what the stand-in knows.
package org.webrtc

/** Stand-in: one stats object of the W3C webrtc-stats model (type, id, members by name). */
class RTCStats(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>) {
    override fun toString(): String = "{ type: $type, id: $id, timestampUs: $timestampUs, $members }"
}

/** Stand-in: every stats object of one getStats call, by id. */
class RTCStatsReport(val timestampUs: Long, val statsMap: Map<String, RTCStats>) {
    override fun toString(): String = "{ timestampUs: $timestampUs, stats: ${statsMap.values} }"
}

/** Stand-in; the report arrives on the factory's signalling thread. */
fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
