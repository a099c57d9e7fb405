/*
 * Wraps failures in local device key state, such as undecodable vault bytes or a changed device
 * id.
 */
package tech.pelmevex.matrixxchat.core.auth

import java.io.IOException

class DeviceEnrollmentLocalStateException(
    cause: Throwable,
) : IOException("Device enrollment state is unavailable", cause)
