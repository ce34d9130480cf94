package com.alnenor.reader

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of the start, with Robolectric as Android:
 * `mvn -q test -Dtest=StartReader [-Dopen=/path/to/book[,/path/to/another]]`. The first file is
 * opened as the app starts, each further one as it is running; then the library is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartReader {
    @Test
    fun start() {
        val files = System.getProperty("open").orEmpty().split(',').filter { it.isNotBlank() }
        val intents = files.map { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it).absoluteFile)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intents.firstOrNull()).setup()
        val activity = controller.get()
        Fixtures.settle(activity)
        intents.drop(1).forEach { controller.newIntent(it); Fixtures.settle(activity) }
        println("title: ${activity.title}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        Fixtures.io { activity.store.list() }.forEach { println(it.toJson().toString(2)) }
    }
}
