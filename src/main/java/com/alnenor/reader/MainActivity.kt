/*
 * Runs the reader's lifecycle. onCreate builds the store and screen control, queues the legacy
 * migration and the Kindle format fix on the single store thread, and imports any view intent.
 * Import results wait in the open queue until the root view's first post marks the page ready, and
 * deliver then handles them. Resume, pause and user interaction drive the timer, and the spans it
 * closes are saved on that same thread.
 */
package com.alnenor.reader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The start: sets the library, screen control, reading timer and open queue going. The reading
 * page that would fill the root view is not part of this code.
 */
class MainActivity : Activity() {
    lateinit var store: BookStore
        private set
    private lateinit var screen: ScreenControl
    private val timer = ReadingTimer()
    private val queue = ExternalOpenQueue()
    private val main = Handler(Looper.getMainLooper())
    /** Room refuses the main thread, so store work runs here, in order. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        queue.pageStarted()
        store = BookStore(this)
        screen = ScreenControl(this, root)
        // These are queued before open() below on the single-thread executor, so the migration and
        // format fix finish before any import runs.
        executor.execute { store.migrateLegacyIndex(); store.fixKindleFormats() }
        // Until pageReady, take() gives null; this post then delivers any result that finished
        // earlier.
        root.post { queue.pageReady(); deliver() }
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** Imports the file of an ACTION_VIEW intent; the result waits in the queue until delivered. */
    private fun open(intent: Intent) {
        val uri = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW } ?: return
        // The token ties the result to this request; a result completed under an older token is
        // not the one delivered.
        val token = queue.begin()
        executor.execute {
            val result = when (val r = store.import(uri, intent.type)) {
                is ImportResult.Added -> ExternalOpenQueue.Result(id = r.book.id)
                is ImportResult.Duplicate -> ExternalOpenQueue.Result(id = r.book.id)
                is ImportResult.Failed -> ExternalOpenQueue.Result(error = r.reason)
            }
            main.post { queue.complete(token, result); deliver() }
        }
    }

    private fun deliver() {
        // Null when nothing waits or the page is not ready; each result is taken at most once.
        val result = queue.take() ?: return
        result.error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        val id = result.id ?: return
        executor.execute {
            val book = store.markOpened(id)
            // The title is set on the main thread; when no row exists for the id, it is left as it
            // is.
            if (book != null) main.post { title = book.title }
        }
        // Opening a book closes the span of the book timed before, if any, and that span is saved.
        save(timer.open(id, System.currentTimeMillis()))
    }

    override fun onResume() {
        super.onResume()
        screen.onResume()
        timer.resume(System.currentTimeMillis())
    }

    override fun onPause() {
        save(timer.pause(System.currentTimeMillis()))
        screen.onPause()
        super.onPause()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        screen.onUserActivity()
        save(timer.activity(System.currentTimeMillis()))
    }

    private fun save(spans: List<ReadingSpan>) {
        // The spans are written in order on the store thread; put replaces a row with the same
        // key.
        if (spans.isNotEmpty()) executor.execute { spans.forEach(store.reading::put) }
    }
}
