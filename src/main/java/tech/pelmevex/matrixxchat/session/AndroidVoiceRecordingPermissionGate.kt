/*
 * Reports whether RECORD_AUDIO is granted, checked against the application context on every call,
 * so a grant or revoke shows up without recreating the gate.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal class AndroidVoiceRecordingPermissionGate(
    context: Context,
) : VoiceRecordingPermissionGate {
    private val applicationContext = context.applicationContext

    override fun isGranted(): Boolean =
        ContextCompat.checkSelfPermission(
            applicationContext,
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
}
