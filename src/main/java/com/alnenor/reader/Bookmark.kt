package com.alnenor.reader

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一条书签：定位点 + 所在章节(TOC 标签) + 摘录。
 *
 * The unique (bookId, location) index allows at most one bookmark per position in a book.
 */
@Entity(
    tableName = "bookmarks",
    indices = [Index("bookId"), Index(value = ["bookId", "location"], unique = true)],
)
data class Bookmark(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: String,
    val location: String,
    val fraction: Double,
    val chapter: String? = null,
    val excerpt: String? = null,
    val page: Int? = null,
    val createdAt: Long,
)
