/*
 * A no-argument callback that forwards to the recorder's scheduleLimitReached.
 */
package tech.pelmevex.matrixxchat.session

internal class AppPrivateVoiceRecorderStartLockedClosure3(
    private val recorder: AppPrivateVoiceRecorder,
) : () -> Unit {
    override fun invoke() {
        recorder.scheduleLimitReached()
    }
}
