package com.example.llama

import kotlinx.coroutines.flow.FlowCollector

/** Liest den Strom mit, ohne ihn zu verwenden. */
internal object MesslaufCollector : FlowCollector<String> {
  /**
   * Values are discarded; collecting only runs the stream to completion.
   */
  override suspend fun emit(value: String) { /* mitlesen, nicht sprechen */ }
}
