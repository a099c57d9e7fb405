/*
 * Lambda-implementable check of whether recording permission is granted.
 */
package tech.pelmevex.matrixxchat.session

fun interface VoiceRecordingPermissionGate {
    fun isGranted(): Boolean
}
