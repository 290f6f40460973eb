/*
 * Stamps the first-token time once, the last-token time on every call, counts pieces and appends
 * their text into holders owned by the caller.
 */
package com.example.llama

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Zählt Tokens, misst die Zeiten und merkt sich den Text. */
internal class MesslaufSammler(
  private val firstNanos: Ref.LongRef,
  private val lastNanos: Ref.LongRef,
  private val count: Ref.IntRef,
  private val raw: StringBuilder,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
        // Zero marks an unset time, so only the first piece sets it.
        if (firstNanos.element == 0L) firstNanos.element = System.nanoTime()
        lastNanos.element = System.nanoTime()
        count.element++
        raw.append(value)
  }
}
