/*
 * Tests that launch MainActivity and check its startup work. They cover moving a legacy books.json
 * index into the store, importing a file from an ACTION_VIEW intent, and showing a refused file's
 * reason as a toast. Each launch or new intent is followed by settle before the store is queried
 * through io.
 */
package com.alnenor.reader

import android.content.Intent
import com.alnenor.reader.Fixtures.epub
import com.alnenor.reader.Fixtures.file
import com.alnenor.reader.Fixtures.io
import com.alnenor.reader.Fixtures.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startMigratesTheLegacyIndex() {
        File(app.filesDir, "books").mkdirs()
        // In the legacy layout, the stored file is named by the entry's id, and the index keeps
        // the original file name.
        File(app.filesDir, "books/l1.txt").writeText("old")
        File(app.filesDir, "books.json").writeText("""[{"id":"l1","fileName":"Old.txt","format":"txt"}]""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(activity)
        // The migrated title is the legacy fileName without its extension, so "Old.txt" becomes
        // "Old".
        assertEquals(listOf("Old"), io { activity.store.list() }.map { it.title })
        assertTrue(File(app.filesDir, "books.json.migrated").exists())
    }

    @Test
    fun viewIntentImportsTitlesAndTimesTheBook() {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(file("Dune.epub", epub()), "application/epub+zip")
        // Checks that the manifest routes this ACTION_VIEW type to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        settle(activity)
        assertEquals("Dune", activity.title)
        val book = io { activity.store.list() }.single()
        assertTrue(book.lastReadAt != null)
        // Makes the reopen happen at a later clock reading than the first open.
        Thread.sleep(10)
        controller.newIntent(intent)
        settle(activity)
        // Reopening the same file must not add a second book.
        assertEquals(1, io { activity.store.allBooks() }.size)
        controller.pause()
        settle(activity)
        // Pausing is expected to record reading time for exactly that book.
        assertEquals(listOf(book.id), io { activity.store.reading.totals() }.map { it.bookId })
    }

    @Test
    fun refusedFileShowsItsReason() {
        val intent = Intent(Intent.ACTION_VIEW, file("empty.epub", ByteArray(0)))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(activity)
        // A zero-byte file is refused, and the toast carries its reason.
        assertEquals("文件是空的", ShadowToast.getTextOfLatestToast())
    }
}
