package com.alnenor.reader

/**
 * Turns a stream of lifecycle + scroll events into reading segments.
 *
 * A running segment with no [activity] for longer than [idleMs] is closed at
 * the point where the silence passed the limit, and a new segment starts at the
 * next activity. Closing on pause or on a book change caps the end the same way.
 *
 * Progress for a book that is no longer running is added to the just-closed
 * segment of that book.
 */
class ReadingTimer(
    var idleMs: Long = 300_000L,
) {
    private var bookId: String? = null
    private var resumed = false
    private var segStart = -1L
    private var lastActivity = 0L
    private var segChars = 0
    private var segPages = 0
    private var ended: ReadingSpan? = null          // just-closed segment

    /**
     * A segment runs only with a book open, the reader resumed and a start time set; segStart = -1
     * marks no segment.
     */
    private val running get() = bookId != null && resumed && segStart >= 0

    fun open(id: String?, now: Long): List<ReadingSpan> {
        // Reopening the same book, or null again, neither closes nor restarts the segment.
        if (id == bookId) return emptyList()
        // Close before switching books so the closed span keeps the old book id.
        val closed = stop(now)
        bookId = id
        start(now)
        return closed
    }

    /**
     * Only the paused-to-resumed change starts a segment, so repeated resumes do not reset it.
     */
    fun resume(now: Long) { if (!resumed) { resumed = true; start(now) } }
    /**
     * Stop while still resumed, since current() returns null once not running.
     */
    fun pause(now: Long): List<ReadingSpan> { val out = stop(now); resumed = false; return out }

    /** Returns the span (at most one) ended by an idle cut. */
    fun activity(now: Long): List<ReadingSpan> {
        if (!running) return emptyList()
        // Example: lastActivity 1_000, idleMs 300_000, now 400_000 gives a span ending at 301_000
        // and a new segment starting at 400_000.
        if (now - lastActivity > idleMs) {
            val cut = lastActivity + idleMs
            val out = listOfNotNull(span(cut))
            // Late progress for this book is then added to the idle-cut span.
            out.lastOrNull()?.let { ended = it }
            start(now)
            lastActivity = now
            return out
        }
        lastActivity = now
        return emptyList()
    }

    /** Progress tick; returns the closed span it was added to, or null. */
    fun add(id: String, chars: Int, pages: Int): ReadingSpan? {
        // Negative parts are clamped to zero, so a tick with no positive value is dropped.
        if (chars <= 0 && pages <= 0) return null
        if (running && id == bookId) {
            segChars += chars.coerceAtLeast(0)
            segPages += pages.coerceAtLeast(0)
            return null                              // still accruing
        }
        // Only the most recently closed segment takes late progress, and only for the same book;
        // the updated copy is stored so later ticks keep adding.
        val e = ended ?: return null
        if (e.bookId != id) return null
        return e.copy(chars = e.chars + chars.coerceAtLeast(0), pages = e.pages + pages.coerceAtLeast(0))
            .also { ended = it }
    }

    /** The running segment so far, its end capped at the idle limit. */
    fun current(now: Long): ReadingSpan? =
        if (running) span(minOf(now, lastActivity + idleMs)) else null

    private fun start(now: Long) {
        // Opening a book while paused leaves no segment until resume.
        segStart = if (bookId != null && resumed) now else -1L
        lastActivity = now
        segChars = 0
        segPages = 0
    }

    private fun stop(now: Long): List<ReadingSpan> {
        val s = current(now)
        s?.let { ended = it }
        segStart = -1
        return listOfNotNull(s)
    }

    private fun span(end: Long): ReadingSpan? {
        val id = bookId ?: return null
        // Spans of zero or negative length are dropped.
        return if (end > segStart) ReadingSpan(id, segStart, end, segChars, segPages) else null
    }
}
