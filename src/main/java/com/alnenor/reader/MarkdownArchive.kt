package com.alnenor.reader

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile

/** A plain ZIP of Markdown files kept whole as an `mdzip` book, with its attachments. */
object MarkdownArchive {
    /** Throws, with the reason shown to the user, unless [file] is a readable ZIP holding Markdown. */
    fun validate(file: File) {
        val hasMarkdown = try {
            ZipFile(file).use { zip ->
                zip.entries().asSequence().any {
                    val name = it.name.lowercase(Locale.ROOT)
                    name.endsWith(".md") || name.endsWith(".markdown")
                }
            }
        } catch (e: IOException) {
            throw IOException("压缩包无法读取，可能已损坏", e)
        }
        require(hasMarkdown) { "压缩包里没有 Markdown 文件" }
    }

    /**
     * The entry path, relative to the archive root, of an attachment link: "./" and empty
     * segments are dropped; a blank or absolute path, a backslash or a ".." segment throws.
     */
    fun safePath(path: String): String {
        require(path.isNotBlank() && !path.startsWith("/") && '\\' !in path) { "附件路径无效" }
        val segments = path.split('/').filter { it.isNotEmpty() && it != "." }
        require(segments.isNotEmpty() && ".." !in segments) { "附件路径无效" }
        return segments.joinToString("/")
    }

    /** Writes the bytes of entry [path] of [zip] to [out]; throws when there is no such entry. */
    fun copyAttachment(zip: File, path: String, out: File) {
        ZipFile(zip).use { archive ->
            val entry = archive.getEntry(path) ?: throw FileNotFoundException("文档包里找不到这个附件")
            archive.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
        }
    }
}
