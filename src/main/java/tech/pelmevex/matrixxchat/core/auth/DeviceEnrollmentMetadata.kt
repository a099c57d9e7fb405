/*
 * Device name sent with registration and reverification. Construction fails unless the name is
 * trimmed, nonempty and at most 128 bytes in UTF-8.
 */
package tech.pelmevex.matrixxchat.core.auth

data class DeviceEnrollmentMetadata(val deviceName: String) {
    init {
        require(deviceName == deviceName.trim() && deviceName.isNotEmpty()) {
            "Device name must be nonblank and trimmed"
        }
        require(deviceName.toByteArray(Charsets.UTF_8).size <= 128) {
            "Device name is too large"
        }
    }
}
