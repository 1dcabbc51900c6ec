// Replacement for ML Kit's InputImage (not the real com.google.mlkit): ML Kit's model is native
// Android code that cannot load on the JVM. Holds the camera frame that TextRecognizer reads.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
  companion object {
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
  }
}
