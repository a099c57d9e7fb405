/*
 * Three flags: build enabled, provider client configured, and provider runtime available.
 */
package tech.pelmevex.matrixxchat.core.push

data class PushRuntimePrerequisites(
    val buildEnabled: Boolean,
    val providerClientConfigured: Boolean,
    val providerRuntimeAvailable: Boolean,
)
