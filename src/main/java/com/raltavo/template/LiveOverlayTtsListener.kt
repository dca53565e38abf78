package com.raltavo.template

import android.speech.tts.UtteranceProgressListener

// Counts finished utterances and notifies the service after each one,
// including utterances that failed.
internal class LiveOverlayTtsListener(private val service: LiveOverlayService) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) { service.nSpoken++; service.spoken() }
    /**
     * A failed utterance notifies the service but does not increment nSpoken; only onDone counts.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) { service.spoken() }
}
