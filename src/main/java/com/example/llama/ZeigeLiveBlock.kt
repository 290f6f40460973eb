package com.example.llama

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** Transkribiert die bisher gesammelten Blöcke und zeigt das Zwischenergebnis live an. */
internal class ZeigeLiveBlock(
  private val kopie: ArrayList<FloatArray>,
  private val kern: SchumiKern,
  private val runde: Int,
  private val zwischenLaeuft: Ref.BooleanRef,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Failures are ignored. finally always clears zwischenLaeuft so the next interim run can
    // start.
    try {
          // so viel zusammen, wie bisher da ist
          val n = kopie.sumOf { it.size }
          // Blocks are joined in order, for example 1600 and 800 floats give 2400.
          val snap = FloatArray(n)
          var o = 0
          for (b in kopie) { b.copyInto(snap, o); o += b.size }
          val teil = kern.transcribe(snap)
          kern.zeigeLive(teil, runde)
    } catch (_: Exception) {
    } finally { zwischenLaeuft.element = false }
  }
}
