/*
 * Compose disposal result that stops any speech and then shuts down the given TextToSpeech engine.
 */
package cn.pribedor.study.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class TtsDisposer(
    private val tts: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        tts.stop()
        tts.shutdown()
    }
}
