package com.alnenor.reader

/** One measured stretch of reading: a book, a time span, and what it moved. */
data class ReadingSpan(
    val bookId: String,
    val start: Long,
    val end: Long,
    val chars: Int = 0,
    val pages: Int = 0,
)
