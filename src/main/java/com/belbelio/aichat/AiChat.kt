package com.belbelio.aichat

import android.content.Context
import com.belbelio.aichat.internal.InferenceEngineImpl

/**
 * Public facade for the inference module.
 *
 * `internal` members cannot be called from other modules, so this is the
 * public entry point:
 *   `AiChat.getInferenceEngine(context)`
 */
object AiChat {
    /** Get the singleton inference engine instance. */
    fun getInferenceEngine(context: Context): InferenceEngine {
        // Each call returns InferenceEngineImpl.getInstance(context), so callers never see the
        // internal implementation type.
        return InferenceEngineImpl.getInstance(context)
    }
}
