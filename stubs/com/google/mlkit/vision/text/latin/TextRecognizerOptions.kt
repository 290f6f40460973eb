// Stand-in for ML Kit's Latin text recognizer options (com.google.mlkit:text-recognition, not
// runnable on this JVM). Recognition goes to tesseract (German) whatever the options.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
