/*
 * Checks pure rules with no Android runtime: format detection, the Kindle fix, cleaning of titles
 * and metadata, note refusals, parsing of a damaged legacy index, image names and cover sizes, the
 * open queue and the reading timer. Bytes are built as ISO-8859-1 so that each character is one
 * byte at a known offset.
 */
package com.alnenor.reader

import com.alnenor.reader.BookStore.Companion.detect
import com.alnenor.reader.BookStore.Companion.looksLike
import com.alnenor.reader.BookStore.Companion.sniff
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, through the first commit's own functions. */
class RulesTest {
    private fun b(text: String) = text.toByteArray(Charsets.ISO_8859_1)

    @Test
    fun formatDetectionWeighsBytesNameAndMime() {
        // Both BOOKMOBI at offset 60 and %PDF are present, and sniff picks pdf.
        val both = b("x".repeat(60) + "BOOKMOBI %PDF-1.4")
        assertEquals("pdf", sniff(both, both.size))
        // With a length of 67, the 8-byte marker at 60 would need 68 bytes, so mobi does not
        // match.
        assertFalse(looksLike("mobi", both, 67))
        assertTrue(looksLike("epub", b("PK\u0003\u0004"), 4))
        // A ZIP signature without an EPUB mimetype entry is no known format.
        assertNull(b("PK\u0003\u0004 no mimetype").let { sniff(it, it.size) })
        val utf16 = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 'h'.code.toByte(), 0, 'i'.code.toByte(), 0)
        assertTrue(looksLike("txt", utf16, 6))
        // Putting a control byte 1 in place of 'i' makes the same UTF-16 bytes count as not text.
        assertFalse(looksLike("txt", utf16.copyOf(6).also { it[4] = 1 }, 6))
        // The bytes beat a text MIME type.
        assertEquals(BookStore.Detected.Ok("pdf", "x.pdf"), detect("x", b("%PDF-1"), 6, "text/plain"))
        assertEquals(BookStore.Detected.Ok("mmd", "g.mmd"), detect("g", b("graph"), 5, "text/vnd.mermaid"))
        assertTrue(detect("bin", b("\u0000\u0001"), 2, "text/plain") is BookStore.Detected.Bad)
        // The supplied version 7 keeps mobi and rewrites the .azw name.
        assertEquals(BookStore.Detected.Ok("mobi", "k.mobi"), detect("k.azw", b("x".repeat(60) + "BOOKMOBI"), 68) { 7 })
        // A name that starts with a dot is kept whole, and .txt is appended.
        assertEquals(BookStore.Detected.Ok("txt", ".bin.txt"), detect(".bin", b("t"), 1, "text/plain"))
        // A reader that returns no bytes gives no version.
        assertNull(BookStore.mobiVersion { _, _ -> null })
    }

    @Test
    fun kindleFixFollowsTheVersionAndTheStoredFile() {
        // Version 8 renames a .MOBI name regardless of case; with a null version a fix is still
        // given but a name without an extension is left as is.
        assertEquals(BookStore.KindleFix("mobi", "azw3", "Book.azw3"), BookStore.kindleFix("mobi", "Book.MOBI", "mobi", 8))
        assertEquals(BookStore.KindleFix("mobi", "azw3", "Book"), BookStore.kindleFix("azw3", "Book", "mobi", null))
        // Version 6, and a PDF, need no fix.
        assertNull(BookStore.kindleFix("mobi", "B.mobi", "mobi", 6))
        assertNull(BookStore.kindleFix("pdf", "B.pdf", "pdf", 8))
    }

    @Test
    fun titlesAndMetadataAreCleaned() {
        assertTrue(BookTitles.isJunk("Book 2") && BookTitles.isJunk("---") && BookTitles.isJunk("Microsoft Word - draft"))
        assertFalse(BookTitles.isJunk("Book of Days"))
        // For a pdf the metadata title is not used; the file name without its extension is.
        assertEquals("f", BookTitles.display(null, "Real Title", "f.pdf", "pdf"))
        // Stripping .epub would leave nothing, so the whole name is kept.
        assertEquals(".epub", BookTitles.display(" ", null, ".epub", "epub"))
        // The control character is removed, the empty author kept and the unknown key dropped.
        assertEquals("""{"v":1,"title":"ab","author":""}""", BookMeta.cleanCustom("""{"title":"a\u0001b","author":"","x":1}"""))
        assertNull(BookMeta.cleanCustom("{}"))
        // Unlike cleanCustom, cleanMeta drops the empty author.
        assertEquals("""{"v":1,"title":"T"}""", BookMeta.cleanMeta("""{"title":"T","author":""}"""))
        assertEquals("", BookMeta.author("""{"author":""}""", "Orig"))
        // Unreadable JSON falls back to the original author.
        assertEquals("Orig", BookMeta.author("bad", "Orig"))
        assertNull(BookMeta.coverStamp("""{"cover":0}"""))
        // A crop string of 65,537 characters is refused.
        assertEquals(null, BookStore.cleanCrop("{" + "x".repeat(65535) + "}"))
    }

    @Test
    fun noteRefusalsAndLegacyIndexDamage() {
        val ok = JSONObject().put("id", "note-0001").put("location", "l").put("excerpt", "e").put("color", "green")
        val other = AnnotationData.clean("other", ok, null, 1)
        fun refusal(data: JSONObject, old: Annotation? = null) =
            assertThrows(IllegalArgumentException::class.java) { AnnotationData.clean("b", data, old, 2) }.message
        assertEquals("笔记编号不正确", refusal(JSONObject(ok.toString()).put("id", "short")))
        assertEquals("笔记不属于这本书", refusal(ok, other))
        assertEquals("划线颜色不正确", refusal(JSONObject(ok.toString()).put("color", "red")))
        assertEquals("阅读位置不正确", refusal(JSONObject(ok.toString()).put("fraction", "NaN")))
        assertEquals(emptyList<Book>(), LegacyIndex.parse("{damaged"))
        // A non-object entry and an entry missing fileName or format are skipped.
        assertEquals(listOf("a"), LegacyIndex.parse("""[1, {"id":"a","fileName":"a.txt","format":"txt"}, {"id":"b"}]""").map { it.id })
    }

    @Test
    fun imageNamesAndCoverSizes() {
        assertEquals("image/png", ImageNames.sniff(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)))
        // RIFF alone is not enough; WEBP must follow at offset 8.
        assertEquals("image/webp", ImageNames.sniff(b("RIFF....WEBP")))
        assertNull(ImageNames.sniff(b("RIFF")))
        // Spaces and dots are trimmed, the slash becomes an underscore, and the suffix and the
        // MIME's extension are added.
        assertEquals("a_b_1.jpg", ImageNames.fileName(" .a/b. ", "image/jpeg", "1"))
        // An unsupported MIME type falls back to png and a default base name.
        assertEquals("图片_1.png", ImageNames.fileName(null, "image/tiff", "1"))
        // 2000×1000 is scaled to width 720 and height 360, keeping 2:1; 500×400 already fits and
        // is left alone.
        assertEquals(720 to 360, CoverImages.fitSize(2000, 1000))
        assertEquals(500 to 400, CoverImages.fitSize(500, 400))
        // A zero side gives 1×1.
        assertEquals(1 to 1, CoverImages.fitSize(0, 10))
    }

    @Test
    fun openQueueDeliversTheLatestResultOnceAfterThePageIsReady() {
        val queue = ExternalOpenQueue()
        val stale = queue.begin()
        val token = queue.begin()
        queue.complete(token, ExternalOpenQueue.Result(id = "new"))
        // The stale token completes last, yet the newer result is the one kept.
        queue.complete(stale, ExternalOpenQueue.Result(id = "old"))
        assertNull(queue.take())
        queue.pageReady()
        assertEquals("new", queue.take()?.id)
        assertNull(queue.take())
    }

    @Test
    fun readingTimerCutsAtIdlePauseAndBookChange() {
        val timer = ReadingTimer(idleMs = 1_000)
        timer.resume(0)
        assertEquals(emptyList<ReadingSpan>(), timer.open("a", 0))
        timer.add("a", 5, 1)
        // Activity at 500 is within idleMs, so nothing closes; at 3,000 the gap since 500 is over
        // 1,000, and the span ends at 500 + 1,000 = 1,500 with the 5 chars and 1 page added.
        assertEquals(listOf(ReadingSpan("a", 0, 1_500, 5, 1)), timer.activity(500).also { assertTrue(it.isEmpty()) } + timer.activity(3_000))
        // Opening another book closes the running span at the time of the switch.
        assertEquals(listOf(ReadingSpan("a", 3_000, 3_400)), timer.open("b", 3_400))
        assertEquals(listOf(ReadingSpan("b", 3_400, 3_600)), timer.pause(3_600))
        // While paused, activity starts no span.
        assertEquals(emptyList<ReadingSpan>(), timer.pause(4_000) + timer.activity(9_000))
        timer.resume(10_000)
        assertEquals(ReadingSpan("b", 10_000, 10_200), timer.current(10_200))
    }

    @Test
    fun lateProgressJoinsTheJustClosedSpanOfThatBook() {
        val timer = ReadingTimer()
        timer.resume(0)
        timer.open("a", 0)
        timer.pause(100)
        assertNull(timer.add("b", 3, 0))
        assertNull(timer.add("a", -1, 0))
        // After the pause, a negative char count or another book gives null, while counts for "a"
        // join the span closed at 100, with negative pages clamped to 0.
        assertEquals(ReadingSpan("a", 0, 100, 3, 0), timer.add("a", 3, -2))
        // Later counts add up: 3 + 0 chars and 0 + 1 pages.
        assertEquals(ReadingSpan("a", 0, 100, 3, 1), timer.add("a", 0, 1))
    }
}
