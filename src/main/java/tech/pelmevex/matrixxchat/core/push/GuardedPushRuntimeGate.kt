/*
 * Reports push capability as DISABLED unless the build flag, provider client configuration and
 * provider runtime availability all hold, and only then asks the deployment capability source.
 */
package tech.pelmevex.matrixxchat.core.push

class GuardedPushRuntimeGate(
    private val prerequisites: PushRuntimePrerequisites,
    private val deploymentCapability: PushDeploymentCapabilitySource
) : PushRuntimeGate {
    override suspend fun state(): PushCapabilityState =
        if (
            prerequisites.buildEnabled &&
            prerequisites.providerClientConfigured &&
            prerequisites.providerRuntimeAvailable
        ) {
            deploymentCapability.state()
        } else {
            PushCapabilityState.DISABLED
        }
}
