/*
 * Creates each engine with the application context instead of the context passed in.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context

internal class AndroidVoiceRecordingEngineFactory(
    private val context: Context,
) : VoiceRecordingEngineFactory {
    override fun create(): VoiceRecordingEngine =
        AndroidVoiceRecordingEngine(context.applicationContext)
}
