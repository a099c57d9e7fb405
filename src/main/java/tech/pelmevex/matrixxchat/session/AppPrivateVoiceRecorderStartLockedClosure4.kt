/*
 * A no-argument callback that forwards to the recorder's scheduleEncoderError.
 */
package tech.pelmevex.matrixxchat.session

internal class AppPrivateVoiceRecorderStartLockedClosure4(
    private val recorder: AppPrivateVoiceRecorder,
) : () -> Unit {
    override fun invoke() {
        recorder.scheduleEncoderError()
    }
}
