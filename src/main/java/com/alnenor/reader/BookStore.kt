package com.alnenor.reader

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Library of locally imported ebooks. Each file is addressed by the SHA-256 of
 * its bytes, so re-importing a book is detected as a duplicate and stored once.
 */
class BookStore(private val context: Context) {

    val booksDir: File = File(context.filesDir, "books").apply { mkdirs() }

    val coversDir: File = File(context.filesDir, "covers").apply { mkdirs() }

    private val db: BookDatabase = BookDatabase.open(context)
    private val dao = db.books()
    val reading: ReadingDao get() = db.reading()
    val bookmarks: BookmarkDao get() = db.bookmarks()
    val annotations: AnnotationDao get() = db.annotations()

    /** Saves [bookmark] unless its location is already marked for that book. */
    @Synchronized
    fun addBookmark(bookmark: Bookmark) {
        // Synchronized on this store, so two calls for the same location cannot both insert.
        // Locations are compared as exact strings.
        val existing = bookmarks.forBook(bookmark.bookId)
        if (existing.none { it.location == bookmark.location }) {
            bookmarks.insert(bookmark)
        }
    }

    /** One-time import of the old JSON metadata index into the database, if present. */
    fun migrateLegacyIndex() {
        val legacy = File(context.filesDir, "books.json")
        if (!legacy.exists()) return
        LegacyIndex.parse(legacy.readText())
            .filter { File(booksDir, it.storedName).exists() }
            .forEach(dao::insert)
        // The rename marks the migration done. Entries whose files were missing were skipped.
        legacy.renameTo(File(context.filesDir, "books.json.migrated"))
    }

    /**
     * Retro-fix Kindle books whose name/ext and stored bytes disagree — e.g. a
     * version-8 file recorded as .mobi, or the reverse. Renames the stored file
     * to match its real version and updates the metadata.
     */
    fun fixKindleFormats() {
        for (book in dao.all()) {
            if (book.format !in KINDLE) continue
            // setOf keeps insertion order, so a stored .mobi is found before .azw3 and .azw.
            val found = KINDLE.firstOrNull { File(booksDir, "${book.id}.$it").exists() } ?: continue
            val version = mobiVersion(readAt(File(booksDir, "${book.id}.$found")))
            // Example: a row with format "mobi", name "Book.mobi", stored file "<id>.mobi" and
            // version 8 gives a fix from mobi to azw3, with the name "Book.azw3".
            val fix = kindleFix(book.format, book.fileName, found, version) ?: continue
            // When from equals to, no rename is needed. Otherwise the row changes only after the
            // rename succeeds.
            if (fix.from == fix.to || File(booksDir, "${book.id}.${fix.from}").renameTo(File(booksDir, "${book.id}.${fix.to}"))) {
                if (fix.to != book.format || fix.fileName != book.fileName) {
                    dao.update(book.copy(fileName = fix.fileName, format = fix.to))
                }
            }
        }
    }

    /**
     * A row whose file is missing, for example after delete(), is hidden here but still returned
     * by allBooks().
     */
    fun list(): List<Book> = dao.all().filter { File(booksDir, it.storedName).exists() }

    fun allBooks(): List<Book> = dao.all()

    fun get(id: String): Book? = dao.get(id)

    /**
     * Copy an incoming document into the library. The id is the SHA-256 of the
     * file's bytes, so importing the same file twice resolves to one copy.
     */
    @Synchronized
    fun import(uri: Uri, mimeType: String? = null, nameOverride: String? = null): ImportResult {
        // Prefer the provider's real filename: content:// URI segments are often
        // opaque document ids, so the extension — and with it the format — lives
        // in the DISPLAY_NAME, not the URI path.
        val picked = nameOverride
            ?: runCatching { displayName(uri) }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "未命名"
        // Stream to a staging file (never the whole book in memory), hashing and
        // sniffing the head as we go; then rename onto the final name. The staging
        // file is deleted on every path.
        val staging = File(booksDir, ".importing-${System.nanoTime()}")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val head = ByteArray(HEAD_SIZE)
            var headLen = 0
            var size = 0L
            // A null stream from the resolver is reported as a failure, not treated as an empty
            // book.
            context.contentResolver.openInputStream(uri)?.use { input ->
                staging.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    // read() returns -1 only at the end of the stream. A zero-byte read just
                    // loops.
                    while (input.read(buf).also { n = it } >= 0) {
                        // The head fills across as many chunks as needed, so short reads still
                        // yield up to HEAD_SIZE bytes.
                        if (headLen < head.size) {
                            val take = minOf(n, head.size - headLen)
                            System.arraycopy(buf, 0, head, headLen, take)
                            headLen += take
                        }
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        size += n
                    }
                }
            } ?: return ImportResult.Failed(picked, "无法打开文件")
            if (size == 0L) return ImportResult.Failed(picked, "文件是空的")

            // The provider's MIME type wins over the caller's hint.
            val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: mimeType
            // A ZIP goes to mdzip only when it is neither named .epub nor sniffed as epub.
            // "book.epub" with ZIP bytes takes the detect() path instead.
            val (format, name) = if (looksLike("epub", head, headLen) && !picked.endsWith(".epub", true) && sniff(head, headLen) != "epub") {
                // A ZIP that is neither named nor shaped like an EPUB is kept
                // whole as a Markdown archive; validate() rejects an unusable one.
                MarkdownArchive.validate(staging)
                // "notes.bin" becomes "notes.zip", and "a.zip" stays "a.zip".
                val base = picked.replace(Regex("\\.bin$", RegexOption.IGNORE_CASE), "")
                "mdzip" to (if (base.endsWith(".zip", true)) base else "$base.zip")
            } else {
                // The version is read from staging lazily, only when a Kindle format has to be
                // resolved.
                when (val d = detect(picked, head, headLen, mime, { mobiVersion(readAt(staging)) })) {
                    is Detected.Bad -> return ImportResult.Failed(picked, d.reason)
                    is Detected.Ok -> d.format to d.name
                }
            }
            // 33_554_432 is 32 × 1024 × 1024, the 32 MB named in the message. The size is known
            // only once the whole copy is done.
            if (format in TEXT_FORMATS && size > MAX_TEXT_BYTES) {
                return ImportResult.Failed(name, "文本文档超过 32 MB，请拆分后导入")
            }
            // The 32 digest bytes become 64 lowercase hex characters.
            val id = digest.digest().joinToString("") { "%02x".format(it) }

            // A known id whose file is gone is restored. The row keeps its stored fields and is
            // updated rather than inserted, and the newly detected name is not applied.
            val existing = dao.get(id)
            // A re-import of a known book is re-stamped to now.
            val book = existing?.copy(importedAt = System.currentTimeMillis())
                ?: Book(id = id, fileName = name, format = format, size = size, importedAt = System.currentTimeMillis())
            val bookFile = File(booksDir, book.storedName)
            // Returns the stored row as it was, not the re-stamped copy.
            if (existing != null && bookFile.exists()) return ImportResult.Duplicate(name, existing)

            // Clears anything at the target first, so the outcome does not depend on File.renameTo
            // replacing an existing file, which varies by platform.
            bookFile.delete()
            if (!staging.renameTo(bookFile)) return ImportResult.Failed(name, "保存文件失败")
            // The row is written only once the file is in place, so a failed rename leaves no row.
            if (existing == null) dao.insert(book) else dao.update(book)
            return ImportResult.Added(book)
        } catch (e: Exception) {
            return ImportResult.Failed(picked, e.message ?: e.javaClass.simpleName)
        } finally {
            // After a successful rename the staging file no longer exists, and this delete does
            // nothing.
            staging.delete()
        }
    }

    /**
     * Extracts one resource from a stored `.mdzip` (by its validated relative
     * path) to the cache and imports it through [import]. Unsupported
     * extensions are rejected up front.
     */
    fun importArchiveResource(bookId: String, path: String): ImportResult {
        val zip = dao.get(bookId) ?: return ImportResult.Failed(path, "找不到原文档包")
        if (zip.format != "mdzip") return ImportResult.Failed(path, "不是 Markdown 文档包")
        val safe = runCatching { MarkdownArchive.safePath(path) }.getOrNull()
            ?: return ImportResult.Failed(path, "附件路径无效")
        val ext = safe.substringAfterLast('.').lowercase(Locale.ROOT)
        if (ext !in FORMATS) return ImportResult.Failed(path, "这个附件格式暂不支持阅读")
        val out = File(context.cacheDir, "attachment-${System.nanoTime()}")
        // import() copies the attachment into the library, so out can be deleted afterwards.
        return try {
            MarkdownArchive.copyAttachment(File(booksDir, zip.storedName), safe, out)
            // Import under the leaf name only; detect() settles the format.
            import(Uri.fromFile(out), null, safe.substringAfterLast('/'))
        } catch (e: Exception) {
            ImportResult.Failed(path, e.message ?: "无法读取附件")
        } finally {
            out.delete()
        }
    }

    /** Store parsed metadata + optional cover for a book. */
    fun setInfo(
        id: String,
        title: String?,
        author: String?,
        pages: Int?,
        cover: ByteArray?,
        chars: Int? = null,
        sectionChars: String? = null,
        sectionUnits: String? = null,
        meta: String? = null,
    ): Book? {
        val book = dao.get(id) ?: return null
        var hasCover = book.hasCover
        // A cover over 2 MB is skipped and hasCover keeps its old value. Writing .tmp and then
        // renaming keeps a half-written .jpg out of sight, and a failed rename sets hasCover to
        // false.
        if (cover != null && cover.size <= MAX_COVER_BYTES) {
            val tmp = File(coversDir, "$id.jpg.tmp")
            tmp.writeBytes(cover)
            hasCover = tmp.renameTo(File(coversDir, "$id.jpg"))
        }
        // Title, author and pages are always replaced, with null or blank clearing them. The count
        // fields and meta keep their old values when null.
        val updated = book.copy(
            metaTitle = title?.trim()?.takeIf { it.isNotEmpty() },
            metaAuthor = author?.trim()?.takeIf { it.isNotEmpty() },
            pages = pages,
            hasCover = hasCover,
            infoReady = true,
            chars = chars ?: book.chars,
            sectionChars = sectionChars ?: book.sectionChars,
            sectionUnits = sectionUnits ?: book.sectionUnits,
            meta = meta?.let { BookMeta.cleanMeta(it) } ?: book.meta,
        )
        dao.update(updated)
        return updated
    }

    /**
     * Stores cleaned metadata once; a book that already has metadata is returned
     * unchanged. Unusable input is stored as `{"v":1}`.
     */
    fun setMeta(id: String, source: String?): Book? {
        val book = dao.get(id) ?: return null
        // Write-once: meta already present is never overwritten here.
        if (book.meta != null) return book
        val updated = book.copy(meta = BookMeta.cleanMeta(source) ?: "{\"v\":1}")
        dao.update(updated)
        return updated
    }

    /**
     * Saves the user's custom title and data for a book; [coverAction] "pending"
     * promotes the chosen cover, "reset" removes the custom one.
     */
    @Synchronized
    fun saveCustom(
        id: String, title: String?, source: String?, coverAction: String, groupChanged: Boolean = false,
    ): Result<Book> = runCatching {
        val book = dao.get(id) ?: error("找不到这本书")
        // Any coverAction other than "pending" or "reset" keeps the current stamp.
        var stamp = BookMeta.coverStamp(book.custom)
        when (coverAction) {
            "pending" -> {
                val pending = File(coversDir, "$id.pending.jpg")
                // runCatching turns these require failures into a failed Result carrying the
                // message.
                require(pending.exists()) { "还没有选择新封面" }
                require(pending.renameTo(File(coversDir, "$id.custom.jpg"))) { "保存新封面失败" }
                stamp = System.currentTimeMillis()
            }
            "reset" -> stamp = null
        }
        val cleaned = BookMeta.cleanCustom(source, stamp)
        val normalizedTitle = title?.trim()?.take(MAX_LABEL_CHARS)?.ifEmpty { null }
        val next = book.copy(
            custom = cleaned,
            customTitle = normalizedTitle,
            // Only a real change re-stamps updatedAt.
            updatedAt = if (
                normalizedTitle == book.customTitle && cleaned == book.custom && !groupChanged
            ) book.updatedAt else System.currentTimeMillis(),
        )
        dao.update(next)
        // The custom cover is deleted only after the row without a stamp is stored.
        if (coverAction == "reset") File(coversDir, "$id.custom.jpg").delete()
        next
    }

    /**
     * Stores character counts for a book whose file exists. Malformed JSON is
     * rejected, and for a PDF the section count must equal [pages].
     */
    fun setCounts(
        id: String, chars: Int, sectionChars: String, sectionUnits: String? = null,
        pages: Int? = null,
    ): Book? {
        val book = dao.get(id) ?: return null
        // A section list over 15,000 entries is refused. For a PDF, a null pages never equals the
        // count, so the call is refused.
        if (!File(booksDir, book.storedName).exists() || chars !in 0..1_000_000_000 ||
            sectionChars.runCatching { JSONArray(this) }.getOrNull()?.length().let {
                it == null || it > 15_000 || (book.format == "pdf" && pages != it)
            }) return null
        // sectionUnits only has to parse as a JSON array. Its length is not checked.
        if (sectionUnits != null && sectionUnits.runCatching { JSONArray(this) }.isFailure) return null
        val updated = book.copy(
            chars = chars, sectionChars = sectionChars,
            sectionUnits = sectionUnits ?: book.sectionUnits,
            pages = pages ?: book.pages,
        )
        dao.update(updated)
        return updated
    }

    fun rename(id: String, title: String): Book? {
        val book = dao.get(id) ?: return null
        // A blank title clears the custom title.
        val trimmed = title.trim().ifEmpty { null }
        // Only a changed title re-stamps updatedAt.
        val changed = trimmed != book.customTitle
        val updated = book.copy(customTitle = trimmed, updatedAt = if (changed) System.currentTimeMillis() else book.updatedAt)
        dao.update(updated)
        return updated
    }

    fun markOpened(id: String): Book? {
        val book = dao.get(id) ?: return null
        val updated = book.copy(lastReadAt = System.currentTimeMillis())
        dao.update(updated)
        return updated
    }

    /**
     * Persist where the reader was. Pass null to leave a field untouched.
     */
    fun saveProgress(id: String, location: String?, progress: Double?): Book? {
        val book = dao.get(id) ?: return null
        val updated = book.copy(
            lastReadAt = System.currentTimeMillis(),
            location = location ?: book.location,
            // Clamped to 0..1.
            progress = progress?.coerceIn(0.0, 1.0) ?: book.progress,
        )
        dao.update(updated)
        return updated
    }

    /**
     * Sets or clears `finishedAt`. An [auto] signal does nothing (returns null)
     * once the book is already finished.
     */
    fun setFinished(id: String, value: Boolean, auto: Boolean): Book? {
        val book = dao.get(id) ?: return null
        // Without auto, finishing an already finished book re-stamps finishedAt.
        if (auto && book.finishedAt != null) return null
        val updated = book.copy(finishedAt = if (value) System.currentTimeMillis() else null)
        dao.update(updated)
        return updated
    }

    /** Stores a cleaned crop object for a book; invalid input changes nothing. */
    fun setCrop(id: String, value: String?): Book? {
        val book = dao.get(id) ?: return null
        val cleaned = cleanCrop(value) ?: return null
        val updated = book.copy(crop = cleaned)
        dao.update(updated)
        return updated
    }

    /** Removes the stored file; true when it is gone. */
    fun delete(id: String): Boolean {
        val book = dao.get(id) ?: return false
        // Only the file is removed and the row stays. Also returns true when the file was already
        // gone.
        return File(booksDir, book.storedName).delete() || !File(booksDir, book.storedName).exists()
    }

    private fun displayName(uri: Uri): String? {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
        }
        return null
    }

    /** Outcome of [Companion.detect]: a format and stored name, or a reason to refuse. */
    sealed class Detected {
        data class Ok(val format: String, val name: String) : Detected()
        data class Bad(val reason: String) : Detected()
    }

    companion object {
        const val BOOKS_URL = "https://appassets.androidplatform.net/books/"
        /** Base URL for covers. */
        const val COVERS_URL = "https://appassets.androidplatform.net/covers/"
        val FORMATS = setOf("epub", "mobi", "azw3", "azw", "pdf", "txt", "md", "markdown", "mmd", "mermaid")
        /** Byte cap for the plain-text formats. */
        private const val MAX_TEXT_BYTES = 33_554_432L
        /** Larger covers are ignored. */
        private const val MAX_COVER_BYTES = 2 * 1024 * 1024

        /** Formats read as plain text. */
        private val TEXT_FORMATS = setOf("txt", "md", "markdown", "mmd", "mermaid")
        val KINDLE = setOf("mobi", "azw3", "azw")
        /** Cap for bookmark labels and custom titles. */
        private const val MAX_LABEL_CHARS = 200
        /** Cap for a bookmark location. */
        private const val MAX_LOCATION_CHARS = 4096
        private const val MAX_CROP_CHARS = 65536

        /** Prefix bytes read for signature sniffing. */
        private const val HEAD_SIZE = 1024

        /** Accepts a trimmed JSON object of bounded length. */
        fun cleanCrop(value: String?): String? {
            val crop = value?.trim() ?: return null
            // The minimum length of 2 admits "{}". Only the braces are checked, not the JSON
            // between them.
            return crop.takeIf { it.length in 2..MAX_CROP_CHARS && it.startsWith("{") && it.endsWith("}") }
        }

        fun cleanBookmark(
            bookId: String,
            location: String?,
            fraction: Double,
            chapter: String?,
            excerpt: String?,
            page: Int?,
            now: Long,
        ): Bookmark? {
            // Null when bookId is empty, or when the trimmed location is empty or longer than 4096
            // characters.
            val target = location?.trim()
                ?.takeIf { bookId.isNotEmpty() && it.isNotEmpty() && it.length <= MAX_LOCATION_CHARS }
                ?: return null
            // A NaN fraction becomes 0 and other values are clamped to 0..1. A page of 0 or below
            // is stored as null.
            return Bookmark(
                bookId = bookId,
                location = target,
                fraction = if (fraction.isNaN()) 0.0 else fraction.coerceIn(0.0, 1.0),
                chapter = cleanBookmarkLabel(chapter),
                excerpt = cleanBookmarkLabel(excerpt),
                page = page?.takeIf { it > 0 },
                createdAt = now,
            )
        }

        /**
         * Runs of whitespace, newlines included, collapse to one space before the 200-character
         * cap.
         */
        private fun cleanBookmarkLabel(value: String?): String? = value
            ?.replace(Regex("\\s+"), " ")?.trim()?.take(MAX_LABEL_CHARS)?.takeIf { it.isNotEmpty() }

        fun detect(
            picked: String,
            head: ByteArray,
            len: Int,
            mobiVersion: () -> Int? = { null },
        ): Detected = detect(picked, head, len, null, mobiVersion)

        fun detect(
            picked: String,
            head: ByteArray,
            len: Int,
            mimeType: String?,
            mobiVersion: () -> Int? = { null },
        ): Detected {
            // Strips a trailing ".bin" in any case, so "a.epub.bin" becomes "a.epub". A name that
            // is only ".bin" keeps it.
            val name = picked.replace(Regex("\\.bin$", RegexOption.IGNORE_CASE), "")
                .ifEmpty { picked }
            val ext = name.substringAfterLast('.', "").lowercase()
            val fmt = if (ext in FORMATS) ext else null
            val stem = if (fmt != null) name.substringBeforeLast('.') else name

            // A name whose format the head bytes confirm is trusted; a Kindle
            // name follows the file's version.
            if (fmt != null && looksLike(fmt, head, len)) {
                // "a.markdown" becomes format md with the name "a.md", and "b.mobi" at version 8
                // becomes "b.azw3".
                val format = when {
                    ext in KINDLE -> kindleFormat(mobiVersion(), ext)
                    ext == "markdown" -> "md"
                    ext == "mermaid" -> "mmd"
                    else -> ext
                }
                return Detected.Ok(format, if (format != ext) "$stem.$format" else name)
            }

            // Otherwise the head bytes decide, with the MIME type as a hint for text.
            val fromMime = mimeType?.substringBefore(';')?.trim()?.lowercase()?.let {
                when (it) {
                    "text/markdown", "text/x-markdown" -> "md"
                    "text/plain" -> "txt"
                    "text/vnd.mermaid" -> "mmd"
                    else -> null
                }
            }
            // The MIME type is used only for text formats, and only when the head looks like text.
            // Binary formats come from sniff() alone.
            val found = sniff(head, len)
                ?: fromMime?.takeIf { looksLike(it, head, len) }
                ?: return Detected.Bad(
                    if (fmt != null) "文件内容和扩展名对不上，可能已损坏或有加密"
                    else "不支持的格式，支持 EPUB、MOBI、AZW3、PDF、TXT、Markdown、Mermaid"
                )
            // A sniffed MOBI is named by its version. An unknown version stays mobi.
            val format = if (found == "mobi") kindleFormat(mobiVersion(), "mobi") else found
            return Detected.Ok(format, "$stem.$format")
        }

        /**
         * Reads [n] bytes at [pos] of [file], or null when the range lies outside
         * the file or reading fails.
         */
        fun readAt(file: File): (pos: Long, n: Int) -> ByteArray? = { pos, n ->
            runCatching {
                // Each call opens and closes the file. A range past the end gives null, never a
                // short array.
                RandomAccessFile(file, "r").use { f ->
                    if (pos < 0 || pos + n > f.length()) null
                    else ByteArray(n).also { f.seek(pos); f.readFully(it) }
                }
            }.getOrNull()
        }

        /**
         * The fix for a Kindle row whose recorded format disagrees with the stored
         * file or its version; null when there is nothing to fix.
         */
        fun kindleFix(format: String, fileName: String, found: String?, version: Int?): KindleFix? {
            if (format !in KINDLE || found == null) return null
            // With an unknown version the recorded format is kept, so only the stored file's
            // extension is brought into line.
            val right = kindleFormat(version, format)
            if (right == format && found == format) return null
            // Only a name ending in the recorded extension, in any case, is changed. "Book.MOBI"
            // becomes "Book.azw3", while "Book" stays as it is.
            val fixedName = if (fileName.endsWith(".$format", ignoreCase = true))
                fileName.dropLast(format.length) + right else fileName
            return KindleFix(found, right, fixedName)
        }

        /** Whether [format]'s signature matches the first [len] bytes of [head]. */
        fun looksLike(format: String, head: ByteArray, len: Int): Boolean {
            if (format in TEXT_FORMATS) return looksLikeText(head, len)
            // Only the ZIP local-file signature is checked, so any ZIP counts as "epub" here.
            // sniff() adds the mimetype test.
            if (format == "epub") return len >= 4 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte() &&
                head[2] == 0x03.toByte() && head[3] == 0x04.toByte()
            if (format == "pdf") return String(head, 0, len, Charsets.ISO_8859_1).contains("%PDF-")
            // Every format that is not text, epub or pdf, azw3 and azw included, is checked as a
            // MOBI. That means "BOOKMOBI" in bytes 60 to 67, so a head shorter than 68 bytes never
            // matches.
            return len >= 68 && String(head, 60, 8, Charsets.ISO_8859_1) == "BOOKMOBI"
        }

        private fun looksLikeText(head: ByteArray, len: Int): Boolean {
            if (len <= 0 || len > head.size) return false
            // A head that sniff() recognises is never text, even if every byte in it is printable.
            if (sniff(head, len) != null) return false
            // UTF-16 with a BOM: every code unit must be printable or whitespace.
            if (len >= 2) {
                val b0 = head[0].toInt() and 0xFF
                val b1 = head[1].toInt() and 0xFF
                val utf16 = (b0 == 0xFF && b1 == 0xFE) || (b0 == 0xFE && b1 == 0xFF)
                if (utf16) {
                    if (len < 4) return false
                    val little = b0 == 0xFF   // FF FE = LE, FE FF = BE
                    var u = 2
                    // Stops before a trailing odd byte, so a head of odd length is judged on its
                    // whole units only.
                    while (u + 1 < len) {
                        val u0 = head[u].toInt() and 0xFF
                        val u1 = head[u + 1].toInt() and 0xFF
                        val unit = if (little) (u1 shl 8) or u0 else (u0 shl 8) or u1
                        // Any unit of 0x20 or above passes, including surrogates. Only control
                        // units other than tab, LF and CR fail.
                        if (!(unit >= 0x20 || unit == 9 || unit == 10 || unit == 13)) return false
                        u += 2
                    }
                    return true
                }
            }
            var i = 0
            while (i < len) {
                val b = head[i].toInt() and 0xFF
                // Bytes of 0x80 and above pass, so UTF-8 multibyte text gets through, as does a
                // character cut off at the end of the head.
                if ((b < 0x20 || b == 0x7F) && b != 9 && b != 10 && b != 13) return false
                i += 1
            }
            return true
        }

        /** The binary format the head bytes show (pdf, mobi or epub), or null. */
        fun sniff(head: ByteArray, len: Int): String? = when {
            // Order matters: a head containing "%PDF-" anywhere is called pdf before the MOBI and
            // ZIP checks run.
            looksLike("pdf", head, len) -> "pdf"
            looksLike("mobi", head, len) -> "mobi"
            // An EPUB whose mimetype entry is stored first shows that entry's name and content
            // inside the head. A ZIP whose head lacks them is not called epub.
            looksLike("epub", head, len) &&
                String(head, 0, len, Charsets.ISO_8859_1).contains("mimetypeapplication/epub+zip") -> "epub"
            else -> null
        }

        /**
         * Kindle extension for a MOBI version: azw3 from version 8, mobi below;
         * [fallback] when the version is unknown.
         */
        fun kindleFormat(version: Int?, fallback: String): String = when {
            version == null -> fallback
            version >= 8 -> "azw3"
            else -> "mobi"
        }

        /**
         * The MOBI header version from record 0, or null when the file isn't a
         * MOBI or can't be read. [read] returns the bytes at an offset, or null.
         */
        fun mobiVersion(read: (pos: Long, n: Int) -> ByteArray?): Int? {
            // Offset 78 is where the Palm database record list starts, and its first four bytes
            // give record 0's offset in the file. The tag "MOBI" must sit at byte 16 of that
            // record and the version at byte 36. u32 reads big-endian, so bytes 00 00 00 08 give
            // version 8.
            val db = read(78L, 4) ?: return null
            val rec0 = read(u32(db, 0), 40) ?: return null
            if (String(rec0, 16, 4, Charsets.ISO_8859_1) != "MOBI") return null
            return u32(rec0, 36).toInt()
        }

        /** Big-endian u32 at [i]. */
        private fun u32(b: ByteArray, i: Int): Long =
            (0 until 4).fold(0L) { acc, k -> acc shl 8 or (b[k + i].toLong() and 0xFFL) }
    }

    /** (from, to, fileName) to make a Kindle book's name/format/bytes agree — version is the truth. */
    data class KindleFix(val from: String, val to: String, val fileName: String)
}

val Book.displayAuthor: String? get() = BookMeta.author(custom, metaAuthor)

fun Book.toJson(): JSONObject {
    val coverStamp = BookMeta.coverStamp(custom)
    val coverUrl = when {
        // A new cover stamp changes the URL, so an image loaded from the previous URL is not
        // reused.
        coverStamp != null -> "${BookStore.COVERS_URL}$id.custom.jpg?v=$coverStamp"
        hasCover -> "${BookStore.COVERS_URL}$id.jpg"
        else -> null
    }
    // Stored JSON text that fails to parse becomes null; with org.json a null value leaves the key
    // out instead of failing the whole object.
    return JSONObject()
        .put("id", id)
        .put("fileName", fileName)
        .put("format", format)
        .put("size", size)
        .put("importedAt", importedAt)
        .put("updatedAt", updatedAt ?: importedAt)
        .put("meta", meta?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("custom", custom?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("metaTitle", metaTitle)
        // 不计自定义书名时的标题
        .put("originalTitle", this.copy(customTitle = null).title)
        .put("title", title)
        .put("author", this.displayAuthor)
        .put("metaAuthor", metaAuthor)
        .put("customTitle", customTitle)
        .put("pages", pages)
        .put("cover", coverUrl)
        .put("infoReady", infoReady)
        .put("lastReadAt", lastReadAt)
        .put("location", location)
        .put("progress", progress)
        .put("url", "${BookStore.BOOKS_URL}$storedName")
        .put("chars", chars)
        .put("sectionChars", sectionChars?.let { runCatching { JSONArray(it) }.getOrNull() })
        .put("sectionUnits", sectionUnits?.let { runCatching { JSONArray(it) }.getOrNull() })
        .put("crop", crop?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("finishedAt", finishedAt)
}

/** sectionUnits 各节之和；没数据或解析失败返回 null。 */
fun Book.unitTotal(): Int? =
    sectionUnits?.let { runCatching { JSONArray(it) }.getOrNull() }?.let { arr ->
        (0 until arr.length()).sumOf { arr.optInt(it) }
    }

/**
 * Field names mirror the ones Book.toJson uses for location and timestamps.
 */
fun Bookmark.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("location", location)
    .put("fraction", fraction)
    .put("chapter", chapter)
    .put("excerpt", excerpt)
    .put("page", page)
    .put("createdAt", createdAt)
