// Stand-in for ML Kit's selfie segmenter options (com.google.mlkit:segmentation-selfie, not
// served). The cut-out in Segmentation.kt works the same in every mode.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var modus = SINGLE_IMAGE_MODE
        fun setDetectorMode(modus: Int) = apply { this.modus = modus }
        fun build() = SelfieSegmenterOptions(modus)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
