package com.belritec.poc.core.call

/** What can happen to a call; [CallStateMachine] turns each into a transition. */
sealed interface CallEvent {
    data class PlaceCall(val session: CallSession) : CallEvent
    data class IncomingInvite(val session: CallSession) : CallEvent
    data object RemoteRinging : CallEvent
    data object LocalAnswer : CallEvent
    data object RemoteAnswer : CallEvent
    data object MediaConnected : CallEvent
    data object LocalHangup : CallEvent
    data object RemoteHangup : CallEvent
    data object RemoteCancel : CallEvent
    data object LocalReject : CallEvent
    data object RemoteReject : CallEvent
    data object LocalCancel : CallEvent
    data object TeardownComplete : CallEvent
    data class Failed(val reason: FailureReason) : CallEvent
}
