/*
 * Handles each streamed text piece: stamps first- and last-token times, counts pieces and appends
 * to the raw text. The visible part of the whole raw text is recomputed, and only what lies past
 * `emitted` goes into `pending` and `reply`. One reply message is created on first growth and then
 * updated. Sentences cut from `pending` set the first-sentence time once and reach the channel
 * only when `speak` is set.
 */
package com.example.llama

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Sammelt den Textstrom der Antwort und zerlegt ihn unterwegs in Sätze, die bei `speak` an den Satzkanal gehen. */
internal class AntworteCollector(
  private val firstTokenNanos: Ref.LongRef,
  private val lastTokenNanos: Ref.LongRef,
  private val tokenCount: Ref.IntRef,
  private val raw: StringBuilder,
  private val kern: SchumiKern,
  private val emitted: Ref.IntRef,
  private val pending: StringBuilder,
  private val reply: StringBuilder,
  private val replyLine: Ref.ObjectRef<Nachricht?>,
  private val firstSentenceNanos: Ref.LongRef,
  private val speak: Boolean,
  private val sentences: Channel<String>,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    if (firstTokenNanos.element == 0L) firstTokenNanos.element = System.nanoTime()
    lastTokenNanos.element = System.nanoTime()
    tokenCount.element++
        raw.append(value)
        // The visible part is recomputed over all raw text, so a piece may add nothing; with
        // emitted 5 and full length 9, four characters are appended.
        val full = kern.sichtbar(raw.toString())
        if (full.length > emitted.element) {
          val newPart = full.substring(emitted.element)
          pending.append(newPart); reply.append(newPart)
          emitted.element = full.length
          val nachricht = replyLine.element ?: kern.neueNachricht("figur", "").also { replyLine.element = it }
          kern.aktualisiere(nachricht, reply.toString().trim()); kern.karte(null, reply.toString().trim())

      for (s in kern.saetzeAbschneiden(pending, false)) {
        if (firstSentenceNanos.element == 0L) firstSentenceNanos.element = System.nanoTime()
        if (speak) sentences.send(s)
      }
    }
  }
}
