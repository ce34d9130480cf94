/*
 * Identifies an image format from its leading bytes and builds a safe file name for saving it; the
 * MIME type that sniff returns is what fileName maps to an extension.
 */
package com.alnenor.reader

/**
 * 存图时用的文件名与格式识别。纯字符串与字节处理，不依赖 Android。
 */
object ImageNames {
  /** 格式 → 扩展名。 */
  private val EXT = mapOf(
    "image/jpeg" to "jpg",
    "image/png" to "png",
    "image/gif" to "gif",
    "image/webp" to "webp",
    "image/bmp" to "bmp",
  )

  /** 按文件头识别图片格式，认不出返回 null。 */
  fun sniff(b: ByteArray): String? = when {
    // WebP needs at least 12 bytes, because its two tags sit at offsets 0 and 8.
    b.starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
    b.starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
    b.starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
    b.size >= 12 &&
      String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
      String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
    b.starts(0x42, 0x4D) -> "image/bmp"
    else -> null
  }

  /**
   * Masking to 0–255 lets bytes above 0x7F compare equal; an array shorter than the pattern never
   * matches.
   */
  private fun ByteArray.starts(vararg p: Int) =
    size >= p.size && p.indices.all { (this[it].toInt() and 0xFF) == p[it] }

  /**
   * 生成 `<名字>_<stamp>.<扩展名>`。名字为空时用 `图片`，格式不在表里时扩展名用 `png`。
   */
  fun fileName(base: String?, mime: String, stamp: String): String {
    // 非法字符换成下划线，去掉首尾空白和点，最多保留 40 个字符。
    val stem = (base ?: "").replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_")
      .trim().trim('.').take(40)
    // For example, base " a/b. " becomes "a_b", and with "image/webp" and stamp "1" the result is
    // "a_b_1.webp".
    return "${stem.ifEmpty { "图片" }}_$stamp.${EXT[mime] ?: "png"}"
  }
}
