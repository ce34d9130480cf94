/*
 * Keeps imported TTF and OTF fonts in a private fonts folder, each stored as `{id}.{ext}` with a
 * `{id}.json` sidecar, where id is the first 32 hex characters of the content SHA-256. import
 * copies the URI into a hidden temp file while hashing it and capturing its first four bytes,
 * checks it through FontInfo, then renames it into place and writes the sidecar. list scans the
 * folder and rebuilds each FontFace through read, using the sidecar first and parsing the file
 * otherwise. delete removes both files by id.
 */
package com.alnenor.reader

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 字体库：扫描与落盘。字体 id 取自**内容 SHA-256**（前 32 位十六进制），同一个文件换名字再导入也认得出，
 * 重复导入直接返回 [FontImportResult.Duplicate]。字体信息由 [FontInfo.parse] 从字体文件里读。
 *
 * 每个字体除二进制外还落一个 `{id}.json`：缓存解析结果、原文件名与导入时间。
 *
 * 以 [FontFace.storedName]（`{id}.{ext}`）而非原文件名存盘。
 */
class FontStore(private val context: Context) {

  /**
   * Created when the store is constructed, so list, import and delete all work inside one existing
   * folder.
   */
  val dir: File = File(context.filesDir, "fonts").apply { mkdirs() }

  /** 已入库字体，按导入时间、字重排序；以点开头的临时文件不计入。 */
  fun list(): List<FontFace> =
    dir.listFiles().orEmpty().asSequence()
      .filter { it.isFile && it.extension in EXTS && !it.name.startsWith(".") }
      .mapNotNull { read(it) }
      .sortedWith(compareBy({ it.importedAt }, { it.info.weight }))
      .toList()

  /** 优先读 `{id}.json` 缓存；没有缓存或缓存里没有字体名时当场解析字体文件。 */
  private fun read(file: File): FontFace? {
    // For files written by import this is the hash id, because the stored name is `{id}.{ext}`.
    val id = file.nameWithoutExtension
    // A missing or unreadable sidecar, or bad JSON, gives null here, and the font is then parsed
    // directly.
    val meta = runCatching { JSONObject(File(dir, "$id.json").readText()) }.getOrNull()
    val info = meta
      ?.let { j ->
        j.optString("family").takeIf { it.isNotEmpty() }?.let { family ->
          FontInfo(
            family = family,
            familyZh = if (j.isNull("familyZh")) null else j.optString("familyZh").takeIf { it.isNotEmpty() },
            weight = j.optInt("weight", 400),
            italic = j.optBoolean("italic"),
          )
        }
      }
      // 缺失或损坏就当场解析；解析不出则不列出该文件。
      ?: runCatching { FontInfo.parse(file) }.getOrNull()
      ?: return null
    // A missing name falls back to the stored file name, and a missing or zero importedAt falls
    // back to the file's modification time.
    return FontFace(
      id = id,
      ext = file.extension,
      fileName = meta?.optString("fileName")?.takeIf { it.isNotEmpty() } ?: file.name,
      size = file.length(),
      importedAt = meta?.optLong("importedAt")?.takeIf { it > 0 } ?: file.lastModified(),
      info = info,
    )
  }

  /** 原子落盘：先写隐藏临时文件，验过才改名；进入列表时长度已定、`@font-face` 引用的一定是完整文件。 */
  @Synchronized
  fun import(uri: Uri): FontImportResult {
    // The name is used only in results and the sidecar; it never becomes a path.
    val name = displayName(uri) ?: uri.lastPathSegment ?: "未命名"
    // The leading dot and the non-font extension keep list from picking up an unfinished copy.
    val tmp = File(dir, ".importing-${System.nanoTime()}")
    try {
      val input = context.contentResolver.openInputStream(uri)
        ?: return FontImportResult.Failed(name, "无法打开文件")
      val md = MessageDigest.getInstance("SHA-256")
      val head = ByteArray(4)
      var headLen = 0
      var size = 0L

      // 一遍复制：边写临时文件边累计哈希、文件头和长度，后面的校验都以这份副本为准。
      input.use { inp ->
        tmp.outputStream().use { out ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val n = inp.read(buf)
            if (n < 0) break
            // Fills head across short reads: if the first read returns 2 bytes, the next supplies
            // min(n, 2) more.
            if (headLen < 4) {
              val c = minOf(n, 4 - headLen)
              buf.copyInto(head, headLen, 0, c)
              headLen += c
            }
            md.update(buf, 0, n)
            out.write(buf, 0, n)
            size += n
          }
        }
      }
      if (size == 0L) return FontImportResult.Failed(name, "文件是空的")
      FontInfo.unsupportedReason(head, headLen)?.let { return FontImportResult.Failed(name, it) }

      val ext = FontInfo.formatOf(head, headLen)
        ?: return FontImportResult.Failed(name, "不是字体文件，只支持 TTF、OTF")
      // 读不出字体名的文件不收。
      val info = FontInfo.parse(tmp) ?: return FontImportResult.Failed(name, "读不出字体名，文件可能已损坏")

      // SHA-256 gives 32 bytes, or 64 hex characters, and the first 32 are kept, so identical
      // content always gets the same id.
      val id = md.digest().joinToString("") { "%02x".format(it) }.take(32)
      val face = FontFace(id, ext, name, size, System.currentTimeMillis(), info)
      val dest = File(dir, face.storedName)
      // Same content and format give the same stored name, so an existing file means it was
      // already imported; finally removes the copy.
      if (dest.exists()) return FontImportResult.Duplicate(name)
      if (!tmp.renameTo(dest)) return FontImportResult.Failed(name, "保存文件失败")
      // Written after the rename; read can rebuild the entry from the font file alone.
      File(dir, "$id.json").writeText(face.sidecar().toString())
      return FontImportResult.Added(face)
    } catch (e: Exception) {
      // Every failure, I/O included, becomes Failed with the exception message, or its class name
      // when there is none.
      return FontImportResult.Failed(name, e.message ?: e.javaClass.simpleName)
    } finally {
      // After a successful rename the temp path is gone, so this only clears copies that were
      // rejected.
      tmp.delete()
    }
  }

  fun delete(id: String): Boolean {
    // Only 32 lowercase hex characters can form a file name here.
    if (!ID.matches(id)) return false
    File(dir, "$id.json").delete()
    // Returns true when no font file exists for the id, because all over an empty list is true.
    return EXTS.map { File(dir, "$id.$it") }.filter { it.exists() }.all { it.delete() }
  }

  /**
   * Gives null when the provider returns no cursor, no row, or a null name.
   */
  private fun displayName(uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }

  companion object {
    /** 同源资源地址的前缀，`/fonts/{id}.ttf`。 */
    const val FONTS_URL = "https://appassets.androidplatform.net/fonts/"

    private val EXTS = setOf("ttf", "otf")

    private val ID = Regex("[0-9a-f]{32}")
  }
}
