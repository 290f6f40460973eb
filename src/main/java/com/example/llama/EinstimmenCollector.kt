package com.example.llama

import kotlinx.coroutines.flow.FlowCollector

/** Liest den Strom nur mit — die Einstimmung geht still vorüber. */
internal object EinstimmenCollector : FlowCollector<String> {
  /**
   * Values are dropped; collecting only drives the stream to its end.
   */
  override suspend fun emit(value: String) { /* einstimmen, nicht zeigen */ }
}
