package com.alnenor.reader


import com.alnenor.reader.Fixtures.epub
import com.alnenor.reader.Fixtures.file
import com.alnenor.reader.Fixtures.io
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val store = BookStore(RuntimeEnvironment.getApplication())

    @Test
    fun importedEpubIsListedWithItsTitle() {
        val added = io { store.import(file("Moby Dick.epub", epub())) } as ImportResult.Added
        assertEquals("epub", added.book.format)
        val listed = io { store.list() }.single()
        assertEquals("Moby Dick", listed.title)
        assertTrue(listed.toJson().getString("url").endsWith("${added.book.id}.epub"))
    }

    @Test
    fun readingSpansAreSummedPerDayAndBook() {
        val start = java.util.Calendar.getInstance().apply { set(2026, 0, 5, 10, 0) }.timeInMillis
        io {
            store.reading.put(ReadingSpan("b", start, start + 60_000, chars = 100, pages = 1))
            store.reading.put(ReadingSpan("b", start + 120_000, start + 150_000, chars = 20, pages = 2))
        }
        assertEquals(listOf(DayBookTotal("2026-01-05", "b", 90_000, 120, 3)), io { store.reading.totals() })
    }
}
