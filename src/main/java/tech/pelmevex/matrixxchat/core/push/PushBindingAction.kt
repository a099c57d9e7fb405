package tech.pelmevex.matrixxchat.core.push

/** Next register or unregister write for one exact registration. */
data class PushBindingAction(
    val type: PushBindingActionType,
    val target: PushRegistrationRef,
)
