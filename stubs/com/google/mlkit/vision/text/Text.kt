// Stand-in for ML Kit's text recognition result (com.google.mlkit:text-recognition, whose
// recognizer can't run on this JVM): blocks of lines, each line with its text and box. Filled by
// the tesseract hand-on in TextRecognition.kt. Only the members the app calls.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
