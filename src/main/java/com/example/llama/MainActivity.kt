/*
 * Derives a model file name from GGUF metadata. It prefers the model name plus size label, then
 * the architecture plus UUID or the current time, and finally a hex timestamp.
 * Below it, MainActivity: the model chat screen that uses it.
 */
package com.example.llama

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.aichat.AiChat
import com.belbelio.aichat.InferenceEngine
import com.belbelio.aichat.gguf.GgufMetadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** Tries to infer a reasonable filename from GGUF metadata */
@OptIn(ExperimentalStdlibApi::class)
fun GgufMetadata.filename(): String? {
    // Try to construct filename from basic metadata
    return when {
        basic.name != null -> {
            // Use model name, with size label if available
            val baseName = basic.name
            val sizeLabel = basic.sizeLabel
            // Example: name "Llama" with size label "7B" gives "Llama-7B".
            if (sizeLabel != null) "$baseName-$sizeLabel" else baseName
        }
        // Fallback to architecture + general info
        architecture?.architecture != null -> {
            val arch = architecture.architecture
            val uuid = basic.uuid
            // Without a UUID, the timestamp makes the name differ on every call.
            if (uuid != null) "$arch-$uuid" else "$arch-${System.currentTimeMillis()}"
        }
        // Ultimate fallback
        else -> "model-${System.currentTimeMillis().toHexString()}"
    }
}

/**
 * Modell-Chat: fab wählt eine .gguf, gguf zeigt ihre Metadaten, die Datei wird unter filename()
 * kopiert und geladen; danach sendet fab die Eingabe, und die Antwort läuft in die Liste.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var engine: InferenceEngine
    private lateinit var ggufTv: TextView
    private lateinit var liste: RecyclerView
    private lateinit var eingabe: EditText
    private lateinit var knopf: Button
    private val nachrichten = mutableListOf<Message>()
    private val adapter = MessageAdapter(nachrichten)
    private var geladen = false

    private val waehleGguf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) modellLaden(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        engine = AiChat.getInferenceEngine(this)
        ggufTv = findViewById(R.id.gguf)
        liste = findViewById(R.id.messages)
        liste.layoutManager = LinearLayoutManager(this)
        liste.adapter = adapter
        eingabe = findViewById(R.id.user_input)
        eingabe.isEnabled = false
        knopf = findViewById(R.id.fab)
        knopf.setOnClickListener { if (geladen) senden() else waehleGguf.launch(arrayOf("*/*")) }
    }

    private fun modellLaden(uri: Uri) {
        knopf.isEnabled = false
        ggufTv.text = "Lese das Modell …"
        lifecycleScope.launch {
            try {
                val meta = withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)!!.use { GgufMetadata.lesen(it) }
                }
                ggufTv.text = listOfNotNull(
                    meta.basic.name, meta.basic.sizeLabel, meta.architecture?.architecture,
                    "GGUF v${meta.version}, ${meta.tensorCount} Tensoren"
                ).joinToString("\n")
                val datei = File(File(filesDir, "models"), "${meta.filename()}.gguf".replace('/', '_'))
                withContext(Dispatchers.IO) {
                    if (!datei.exists()) {
                        datei.parentFile?.mkdirs()
                        // Erst als .teil kopieren, damit kein halbes Modell liegen bleibt.
                        val teil = File(datei.path + ".teil")
                        contentResolver.openInputStream(uri)!!.use { e -> teil.outputStream().use { e.copyTo(it, 1 shl 20) } }
                        teil.renameTo(datei)
                    }
                }
                engine.loadModel(datei.path)
                geladen = true
                eingabe.isEnabled = true
                knopf.setBackgroundResource(R.drawable.outline_send_24)
                knopf.text = "Senden"
                ggufTv.append("\nGeladen: ${datei.name}")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ggufTv.text = "Modell nicht geladen: ${e.message}"
            } finally {
                knopf.isEnabled = true
            }
        }
    }

    private fun senden() {
        val text = eingabe.text.toString().trim()
        if (text.isEmpty()) return
        eingabe.text.clear()
        nachrichten += Message(UUID.randomUUID().toString(), text, true)
        nachrichten += Message(UUID.randomUUID().toString(), "", false)
        val i = nachrichten.size - 1
        adapter.notifyItemRangeInserted(i - 1, 2)
        liste.scrollToPosition(i)
        knopf.isEnabled = false
        lifecycleScope.launch {
            val antwort = StringBuilder()
            try {
                engine.sendUserPrompt(text, 256).collect { token ->
                    antwort.append(token)
                    nachrichten[i] = nachrichten[i].copy(content = antwort.toString())
                    adapter.notifyItemChanged(i)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                nachrichten[i] = nachrichten[i].copy(content = "Fehler: ${e.message}")
                adapter.notifyItemChanged(i)
            } finally {
                knopf.isEnabled = true
            }
        }
    }
}
