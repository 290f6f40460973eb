/*
 * The inference engine as the app sees it: one loaded GGUF model with a chat on top. One Flow
 * emission is one token; the flows are cold, so a reply is generated while it is collected.
 */
package com.belbelio.aichat

import kotlinx.coroutines.flow.Flow

interface InferenceEngine {
    /** Loads the model; throws when the file can't be loaded. */
    suspend fun loadModel(pathToModel: String)

    /** Sets the system prompt and starts a new chat. */
    suspend fun setSystemPrompt(systemPrompt: String)

    /** Answers within the chat, at most [predictLength] tokens. */
    fun sendUserPrompt(message: String, predictLength: Int): Flow<String>

    /** Answers about an image; needs [loadVision] first. */
    fun sendImagePrompt(imagePath: String, prompt: String, predictLength: Int): Flow<String>

    /** One answer outside the chat, which stays as it is. */
    suspend fun einmal(system: String, user: String, maxTokens: Int): String

    /** Loads the vision projector; false when it can't. */
    suspend fun loadVision(mmprojPath: String): Boolean

    /** Drops the last question and answer from the chat; false when there is none. */
    suspend fun undoLastTurn(): Boolean

    /** Measures prompt processing ([pp] tokens) and generation ([tg] tokens), [nr] runs. */
    suspend fun bench(pp: Int, tg: Int, pl: Int, nr: Int): String

    /** Unloads the model; does nothing without one. */
    suspend fun cleanUp()
}
