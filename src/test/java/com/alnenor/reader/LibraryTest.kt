/*
 * Drives BookStore end to end against Robolectric's application: import, listing, deletion,
 * migration, per-book info and reading state, bookmarks, notes and reading spans. Each store call
 * goes through Fixtures.io because Room refuses the test thread. Failures are checked by the
 * reason the user would see. Successes are checked by casting to the expected ImportResult kind,
 * so a result of the wrong kind fails the test with a cast error.
 */
package com.alnenor.reader

import com.alnenor.reader.Fixtures.epub
import com.alnenor.reader.Fixtures.file
import com.alnenor.reader.Fixtures.io
import com.alnenor.reader.Fixtures.mobi
import com.alnenor.reader.Fixtures.zip
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = BookStore(context)

    /**
     * mime stands where MainActivity passes the intent type.
     */
    private fun add(name: String, bytes: ByteArray, mime: String? = null) = io { store.import(file(name, bytes), mime) }
    private fun book(name: String, bytes: ByteArray) = (add(name, bytes) as ImportResult.Added).book
    private fun failure(result: ImportResult) = (result as ImportResult.Failed).reason

    @Test
    fun importedEpubIsListedWithItsTitle() {
        val added = book("Moby Dick.epub", epub())
        val listed = io { store.list() }.single()
        assertEquals("Moby Dick", listed.title)
        // The url is BOOKS_URL plus the id and the stored format's extension, not the imported
        // name.
        assertEquals(BookStore.BOOKS_URL + "${added.id}.epub", listed.toJson().getString("url"))
        // get returns an equal Book, so the row keeps every field that import set.
        assertEquals(added, io { store.get(added.id) })
    }

    @Test
    fun importDetectsEachFormatFromBytesNameAndMime() {
        fun stored(name: String, bytes: ByteArray, mime: String? = null) =
            (add(name, bytes, mime) as ImportResult.Added).book.let { "${it.format} ${it.fileName}" }
        // The bytes win over a wrong name: a ZIP with an EPUB mimetype entry is stored as epub,
        // and its name becomes a.epub.
        assertEquals("epub a.epub", stored("a.epub.bin", epub("bin")))
        // A MOBI header of version 8 gives azw3 and version 6 gives mobi, whatever the extension
        // says.
        assertEquals("azw3 k.azw3", stored("k.mobi", mobi(8)))
        assertEquals("mobi old.mobi", stored("old.azw3", mobi(6)))
        // A name without an extension gets the detected format's extension.
        assertEquals("pdf doc.pdf", stored("doc", "%PDF-1.4 doc".toByteArray()))
        assertEquals("txt n.txt", stored("n.txt", "plain".toByteArray()))
        // The .markdown and .mermaid extensions are stored as md and mmd.
        assertEquals("md notes.md", stored("notes.markdown", "# notes".toByteArray()))
        assertEquals("mmd chart.mmd", stored("chart.mermaid", "graph TD".toByteArray()))
        // With no extension, a Markdown MIME type that carries parameters still selects md.
        assertEquals("md readme.md", stored("readme", "# readme".toByteArray(), "text/markdown; charset=utf-8"))
    }

    @Test
    fun importRefusesEmptyUnknownMismatchedAndOversizedFiles() {
        assertEquals("文件是空的", failure(add("e.txt", ByteArray(0))))
        assertEquals("不支持的格式，支持 EPUB、MOBI、AZW3、PDF、TXT、Markdown、Mermaid", failure(add("x.dat", byteArrayOf(0, 1, 2))))
        assertEquals("文件内容和扩展名对不上，可能已损坏或有加密", failure(add("fake.pdf", "text".toByteArray())))
        // 33,554,433 bytes is one byte over 32 MiB, the smallest text that is refused.
        assertEquals("文本文档超过 32 MB，请拆分后导入", failure(add("big.txt", ByteArray(33_554_433) { 'a'.code.toByte() })))
        // allBooks also lists deleted rows, as the next test shows, so no refused import left a
        // row.
        assertTrue(io { store.allBooks() }.isEmpty())
    }

    @Test
    fun reimportIsDuplicateAndRestoresAFileThatIsGone() {
        val first = book("r.epub", epub("r"))
        // The same bytes under another name give Duplicate with the first stored book.
        assertEquals(first, (add("copy.epub", epub("r")) as ImportResult.Duplicate).book)
        assertTrue(io { store.delete(first.id) })
        assertTrue(io { store.list() }.isEmpty())
        // Delete hides the book from list, but its row stays.
        assertEquals(listOf(first.id), io { store.allBooks() }.map { it.id })
        // Importing the same bytes again restores the book under its first file name, so one book
        // is listed.
        assertEquals("r.epub", book("again.epub", epub("r")).fileName)
        assertEquals(1, io { store.list() }.size)
    }

    @Test
    fun markdownArchiveIsKeptAndItsAttachmentsImported() {
        // Markdown is found under a mixed-case name, and the archive is kept as mdzip with a .zip
        // name.
        val archive = book("notes.bin", zip("docs/Read.MD" to "# hi", "docs/x.pdf" to "%PDF-1.4 attached"))
        assertEquals("mdzip notes.zip", "${archive.format} ${archive.fileName}")
        // The "./" and the empty segment are dropped, so the entry looked up is docs/x.pdf.
        val pdf = (io { store.importArchiveResource(archive.id, "./docs//x.pdf") } as ImportResult.Added).book
        assertEquals("pdf x.pdf", "${pdf.format} ${pdf.fileName}")
        assertEquals("附件路径无效", failure(io { store.importArchiveResource(archive.id, "../x.pdf") }))
        assertEquals("文档包里找不到这个附件", failure(io { store.importArchiveResource(archive.id, "docs/y.pdf") }))
        // docs/a.exe is not in the archive either, yet the format refusal comes back, so the
        // extension is checked before the entry is looked up.
        assertEquals("这个附件格式暂不支持阅读", failure(io { store.importArchiveResource(archive.id, "docs/a.exe") }))
        assertEquals("不是 Markdown 文档包", failure(io { store.importArchiveResource(pdf.id, "x.pdf") }))
        assertEquals("压缩包里没有 Markdown 文件", failure(add("plain.zip", zip("a.txt" to "no markdown"))))
        // copyOf(40) cuts the ZIP so it cannot be opened, and validate wraps the IOException with
        // this reason.
        assertEquals("压缩包无法读取，可能已损坏", failure(add("cut.zip", zip("a.md" to "# a").copyOf(40))))
    }

    @Test
    fun legacyIndexIsMigratedAndKindleFormatsFixed() {
        // The stored file is named by id and the old format, and its header says version 8, which
        // the later fix reads.
        File(store.booksDir, "k1.mobi").writeBytes(mobi(8))
        // Of the three entries, the one without an id is skipped by parsing; "gone" parses but has
        // no file, and the next assertions show it is not kept.
        File(context.filesDir, "books.json").writeText(
            """[{"id":"k1","fileName":"K.mobi","format":"mobi","size":136,"importedAt":5,"progress":0.5},
               {"id":"gone","fileName":"g.txt","format":"txt"},{"fileName":"no id","format":"txt"}]"""
        )
        io { store.migrateLegacyIndex() }
        assertEquals(listOf("k1"), io { store.allBooks() }.map { it.id })
        assertEquals(0.5, io { store.get("k1") }!!.progress!!, 0.0)
        assertFalse(File(context.filesDir, "books.json").exists())
        // The old index is renamed, not deleted.
        assertTrue(File(context.filesDir, "books.json.migrated").exists())
        io { store.fixKindleFormats() }
        // Version 8 turns both the format and the .mobi extension into azw3, and the stored file
        // is renamed to match.
        assertEquals("azw3 K.azw3", io { store.get("k1") }!!.let { "${it.format} ${it.fileName}" })
        assertTrue(File(store.booksDir, "k1.azw3").exists())
    }

    @Test
    fun infoMetaAndCountsAreStoredOnceAndChecked() {
        val b = book("Info.epub", epub("info"))
        // " Untitled " is junk, so the title falls back to the file name without its extension;
        // the author is trimmed, and meta keeps only known keys with v:1 added.
        val info = io { store.setInfo(b.id, " Untitled ", " Ann ", 12, byteArrayOf(1, 2), meta = """{"title":"T","x":1}""") }!!
        assertEquals("Info", info.title)
        assertEquals("Ann", info.displayAuthor)
        assertTrue(info.infoReady)
        assertEquals(BookStore.COVERS_URL + "${b.id}.jpg", info.toJson().getString("cover"))
        assertEquals("""{"v":1,"title":"T"}""", info.meta)
        // A second setInfo, and then setMeta, leave the stored meta unchanged.
        assertEquals(info.meta, io { store.setInfo(b.id, "Untitled", null, null, null) }!!.meta)
        assertEquals(info.meta, io { store.setMeta(b.id, """{"title":"Other"}""") }!!.meta)
        // Counts that are not a JSON array give null.
        assertNull(io { store.setCounts(b.id, 10, "not json") })
        // 10 matches the sum of [4,6], and unitTotal gives 3, the sum of [1,2].
        assertEquals(3, io { store.setCounts(b.id, 10, "[4,6]", "[1,2]") }!!.unitTotal())
        val pdf = book("p.pdf", "%PDF-1.4 p".toByteArray())
        assertEquals("""{"v":1}""", io { store.setMeta(pdf.id, "garbage") }!!.meta)
        // For the PDF, pages 3 is refused with a two-entry array, and pages 2 is accepted.
        assertNull(io { store.setCounts(pdf.id, 5, "[1,2]", pages = 3) })
        assertNotNull(io { store.setCounts(pdf.id, 5, "[1,2]", pages = 2) })
    }

    @Test
    fun customTitleAndCoverFollowTheCoverAction() {
        val b = book("c.epub", epub("cover"))
        // A 1500×1000 PNG that is wider than CoverImages.fitSize allows.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1500, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = file("pick.png", png.toByteArray())
        // An id with ".." fails.
        assertTrue(CoverImages.savePending(context, uri, store.coversDir, "../x").isFailure)
        assertEquals("${b.id}.pending.jpg", CoverImages.savePending(context, uri, store.coversDir, b.id).getOrThrow().name)
        // "pending" turns the pending image into the custom cover; the title is trimmed and the
        // author comes from the custom JSON.
        val saved = io { store.saveCustom(b.id, " Mine ", """{"author":"Me"}""", "pending") }.getOrThrow()
        assertEquals("Mine Me", "${saved.title} ${saved.displayAuthor}")
        // The cover url carries a ?v= stamp after the custom file name.
        assertTrue(saved.toJson().getString("cover").contains("${b.id}.custom.jpg?v="))
        // The pending file was used up, so a second "pending" fails with a message.
        assertEquals("还没有选择新封面", io { store.saveCustom(b.id, null, null, "pending") }.exceptionOrNull()!!.message)
        val reset = io { store.saveCustom(b.id, null, null, "reset") }.getOrThrow()
        // "reset" removes the custom file, and this book then has no cover entry at all.
        assertFalse(reset.toJson().has("cover") || File(store.coversDir, "${b.id}.custom.jpg").exists())
        assertEquals("New", io { store.rename(b.id, " New ") }!!.title)
    }

    @Test
    fun readingStateIsStoredOnTheRow() {
        val b = book("s.epub", epub("state"))
        assertNotNull(io { store.markOpened(b.id) }!!.lastReadAt)
        io { store.saveProgress(b.id, "loc", 1.5) }
        // 1.5 was stored as 1.0, and null arguments keep the stored location and progress.
        val kept = io { store.saveProgress(b.id, null, null) }!!
        assertEquals("loc 1.0", "${kept.location} ${kept.progress}")
        assertNotNull(io { store.setFinished(b.id, true, auto = false) }!!.finishedAt)
        // Clearing with auto = true gives null, not a book.
        assertNull(io { store.setFinished(b.id, false, auto = true) })
        // A crop that is not JSON is refused; a valid one is stored trimmed.
        assertNull(io { store.setCrop(b.id, "nope") })
        assertEquals("""{"l":1}""", io { store.setCrop(b.id, """ {"l":1} """) }!!.crop)
        assertTrue(io { store.delete(b.id) })
        // The crop is still there after delete, because the row is kept.
        assertEquals("""{"l":1}""", io { store.get(b.id) }!!.crop)
    }

    @Test
    fun bookmarksAreCleanedOnePerLocationInReadingOrder() {
        // A blank book id or a blank location gives null.
        assertNull(BookStore.cleanBookmark("", "loc", 0.1, null, null, null, 1))
        assertNull(BookStore.cleanBookmark("b", "  ", 0.1, null, null, null, 1))
        // A NaN fraction becomes 0.0, the label's whitespace and newline collapse to single
        // spaces, the blank text and the 0 become null, and the id stays 0 until stored.
        val mark = BookStore.cleanBookmark("b", " loc2 ", Double.NaN, " Ch \n 1 ", " ", 0, 5)!!
        assertEquals(Bookmark(0, "b", "loc2", 0.0, "Ch 1", null, null, 5), mark)
        io {
            store.addBookmark(BookStore.cleanBookmark("b", "loc1", 0.5, null, "text", 3, 6)!!)
            store.addBookmark(mark)
            // The same location with a later createdAt does not add a second mark.
            store.addBookmark(mark.copy(createdAt = 9))
        }
        val marks = io { store.bookmarks.forBook("b") }
        // loc2 comes first because its fraction is 0.0 against 0.5, although it was added later.
        assertEquals(listOf("loc2", "loc1"), marks.map { it.location })
        assertEquals("text", marks[1].toJson().getString("excerpt"))
        io { store.bookmarks.delete("b", listOf(marks[1].id)) }
        assertEquals(listOf("loc1"), io { store.bookmarks.all() }.map { it.location })
    }

    @Test
    fun notesAreStoredEditedSoftDeletedAndExported() {
        val data = JSONObject().put("id", "note-0001").put("location", "cfi1").put("excerpt", " quote ")
            .put("note", "mine").put("color", "yellow").put("fraction", 0.25).put("chapter", "C1")
        io { store.annotations.put(AnnotationData.clean("b", data, null, 10)) }
        // The stored note is passed in, so the location and createdAt 10 keep their old values
        // while the note text changes and the excerpt is trimmed.
        val edited = AnnotationData.clean("b", JSONObject(data.toString()).put("location", "x").put("note", "edited"),
            io { store.annotations.get("note-0001") }, 20)
        assertEquals("cfi1 quote edited 10", "${edited.location} ${edited.excerpt} ${edited.note} ${edited.createdAt}")
        io { store.annotations.put(edited) }
        val notes = io { store.annotations.forBook("b") }
        assertEquals("edited", notes.single().toJson().getString("note"))
        val md = AnnotationData.markdown("Book", notes)
        // The export heads with the book name, numbers entries under their chapter and shows the
        // fraction 0.25 as 25.0%.
        assertTrue(md.startsWith("# Book · 划线与笔记\n\n## 1. C1\n\n进度 25.0% · ") && md.endsWith("> quote\n\nedited\n\n"))
        // Delete is soft: forBook hides the note, but get still returns it with deletedAt 30.
        io { store.annotations.delete("b", "note-0001", 30) }
        assertTrue(io { store.annotations.forBook("b") }.isEmpty())
        val deleted = io { store.annotations.get("note-0001") }
        assertEquals(30L, deleted!!.deletedAt)
        // A deleted note cannot come back through clean.
        assertEquals("这条笔记已经删除", assertThrows(IllegalArgumentException::class.java) {
            AnnotationData.clean("b", data, deleted, 40)
        }.message)
    }

    @Test
    fun readingSpansAreSummedPerDayAndBook() {
        val start = java.util.Calendar.getInstance().apply { set(2026, 0, 5, 10, 0) }.timeInMillis
        io {
            // The first two spans have the same book and start, so the second replaces the first:
            // b sums to 90,000 + 30,000 = 120,000 ms, 120 + 20 = 140 chars and 1 + 2 = 3 pages.
            store.reading.put(ReadingSpan("b", start, start + 60_000, chars = 100, pages = 1))
            store.reading.put(ReadingSpan("b", start, start + 90_000, chars = 120, pages = 1))
            store.reading.put(ReadingSpan("b", start + 120_000, start + 150_000, chars = 20, pages = 2))
            // A span given no counts adds 0 chars and 0 pages.
            store.reading.put(ReadingSpan("c", start, start + 1_000))
        }
        assertEquals(
            listOf(DayBookTotal("2026-01-05", "b", 120_000, 140, 3), DayBookTotal("2026-01-05", "c", 1_000, 0, 0)),
            io { store.reading.totals() },
        )
    }
}
