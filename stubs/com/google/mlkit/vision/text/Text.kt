// Replacement for ML Kit's Text result (not the real com.google.mlkit): the recognised text in blocks
// of lines, each with its bounding box in image coordinates.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
  class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?)
}
