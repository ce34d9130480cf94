/*
 * Room entity for one stored annotation on a book; a non-null deletedAt marks it deleted while the
 * row stays in the table.
 */
package com.alnenor.reader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "annotations")
data class Annotation(
    @PrimaryKey val id: String, val bookId: String, val location: String, val excerpt: String, val note: String,
    val color: String, val fraction: Double, val chapter: String?, val page: Int?,
    val createdAt: Long, val updatedAt: Long, val deletedAt: Long? = null
)
