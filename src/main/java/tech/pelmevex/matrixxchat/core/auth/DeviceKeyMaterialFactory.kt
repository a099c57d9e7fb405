/*
 * Creates device key material; when a device id is given, the result must keep it, and the
 * coordinator checks this.
 */
package tech.pelmevex.matrixxchat.core.auth

import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial

fun interface DeviceKeyMaterialFactory {
    fun create(deviceId: String?): StoredDeviceKeyMaterial
}
