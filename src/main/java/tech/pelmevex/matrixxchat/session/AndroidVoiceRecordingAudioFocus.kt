/*
 * Takes exclusive transient audio focus for voice recording and reports any later loss of focus
 * through a callback supplied with the request. request stores the callback before asking for
 * focus, and abandon clears it before giving focus back, so a loss notice that arrives after
 * abandon does nothing. One prebuilt AudioFocusRequest is used for both calls, so
 * abandonAudioFocusRequest refers to the same request.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

internal class AndroidVoiceRecordingAudioFocus(context: Context) : VoiceRecordingAudioFocus {
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)!!
    /**
     * Set by request and cleared by abandon; the listener reads it on the main thread.
     */
    private var onLoss: (() -> Unit)? = null

    /**
     * Permanent loss, transient loss and duckable loss all trigger the callback, while focus gains
     * are ignored.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { focus ->
        when (focus) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> onLoss?.invoke()
        }
    }

    /**
     * With delayed gain disabled, a request is granted or refused at once, and focus changes are
     * delivered on the main looper.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
        .build()

    override fun request(onLoss: () -> Unit): Boolean {
        this.onLoss = onLoss
        // Returns true only for an immediate grant. The callback stays stored even when focus is
        // refused.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun abandon() {
        onLoss = null
        audioManager.abandonAudioFocusRequest(request)
    }
}
