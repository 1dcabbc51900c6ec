// Replacement for ML Kit's Latin recognizer options (not the real com.google.mlkit).
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField
    val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
