/*
 * Runtime-visible marker for functions whose requests get signed, carrying the replay policy to
 * apply.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class StoredDeviceSigned(
    val replayPolicy: SignatureReplayPolicy,
)
