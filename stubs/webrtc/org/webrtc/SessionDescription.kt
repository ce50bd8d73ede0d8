// STAND-IN for libwebrtc's org.webrtc SDP and ICE value types (SessionDescription, SdpObserver, IceCandidate,
// MediaConstraints). Not libwebrtc: plain holders with libwebrtc's shapes.
package org.webrtc

/** Stand-in SDP text with its type. */
class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * Lacks PRANSWER, which libwebrtc's Type also has.
     */
    enum class Type { OFFER, ANSWER }
}

/** Stand-in; results of create/set arrive on the factory's signalling thread. */
interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

/** Stand-in trickled candidate: its m-section and its `candidate:` attribute text. */
class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}

/** Stand-in constraints; the stand-in always offers and answers audio only. */
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory: MutableList<KeyValuePair> = ArrayList()
}
