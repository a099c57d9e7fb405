package tech.pelmevex.matrixxchat.core.data

/**
 * Wall-clock source for recovery timestamps, kept as a function so it can be replaced.
 */
internal object RealtimeRecoveryCoordinatorClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
