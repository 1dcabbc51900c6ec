// Replacement for ML Kit text recognition (not the real com.google.mlkit): ML Kit's model is native
// Android code that cannot load on the JVM, so the frame's luminance plane is read by Tesseract
// (tess4j; tessdata from the system property "tessdata", Debian's folder by default) and the answer
// comes as a real play-services Task.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import java.util.concurrent.Executors
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.Tesseract

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : AutoCloseable {
  private val executor = Executors.newSingleThreadExecutor()
  private val tesseract = Tesseract().apply {
    setDatapath(System.getProperty("tessdata", "/usr/share/tesseract-ocr/5/tessdata"))
    setLanguage("eng")
  }

  fun process(image: InputImage): Task<Text> {
    val frame = toGrayImage(image)
    return Tasks.call(executor) { recognize(frame) }
  }

  override fun close() {
    executor.shutdown()
  }

  private fun toGrayImage(image: InputImage): BufferedImage {
    val media = image.mediaImage
    val plane = media.planes[0]
    val buffer = plane.buffer
    val gray = BufferedImage(media.width, media.height, BufferedImage.TYPE_BYTE_GRAY)
    val row = ByteArray(media.width)
    for (y in 0 until media.height) {
      buffer.position(y * plane.rowStride)
      buffer.get(row)
      gray.raster.setDataElements(0, y, media.width, 1, row)
    }
    return gray
  }

  private fun recognize(frame: BufferedImage): Text {
    val lines = tesseract.getWords(frame, TessPageIteratorLevel.RIL_TEXTLINE)
      .map { it.text.trim() to it.boundingBox }
      .filter { (text, _) -> text.isNotEmpty() }
      .map { (text, box) -> Text.Line(text, Rect(box.x, box.y, box.x + box.width, box.y + box.height)) }
    if (lines.isEmpty()) return Text("", emptyList())
    val text = lines.joinToString("\n") { it.text }
    val bounds = Rect(lines[0].boundingBox).apply { lines.forEach { line -> union(line.boundingBox!!) } }
    return Text(text, listOf(Text.TextBlock(text, bounds, lines)))
  }
}
