package com.example.llama

import kotlinx.coroutines.CoroutineScope

/** Führt den Block im Scope aus und gibt sein Ergebnis zurück. */
internal class WithMainBlock(
  private val block: () -> Any?,
) : suspend (CoroutineScope) -> Any? {
  /**
   * The block is called without the scope and its result is returned unchanged.
   */
  override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
