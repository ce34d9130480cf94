package com.alnenor.reader

import androidx.room.Entity

/** One measured stretch of reading: a book, a time span, and what it moved. */
@Entity(tableName = "reading", primaryKeys = ["bookId", "start"])
data class ReadingSpan(
    val bookId: String,
    val start: Long,
    val end: Long,
    val chars: Int = 0,
    val pages: Int = 0,
)
