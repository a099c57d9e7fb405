/*
 * Lambda-implementable supplier of VoiceRecordingEngine instances.
 */
package tech.pelmevex.matrixxchat.session

fun interface VoiceRecordingEngineFactory {
    fun create(): VoiceRecordingEngine
}
