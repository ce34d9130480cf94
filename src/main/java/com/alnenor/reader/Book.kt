/*
 * Room entity for one imported book, keeping file facts, the raw and custom metadata JSON strings,
 * the reading position and progress in one row; the stored name and the title are computed on each
 * access.
 */
package com.alnenor.reader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "books")
data class Book(
    @PrimaryKey val id: String,
    val fileName: String,
    val format: String,
    val size: Long,
    val importedAt: Long,
    val meta: String? = null,
    val custom: String? = null,
    val updatedAt: Long? = null,
    val metaTitle: String? = null,
    val metaAuthor: String? = null,
    val customTitle: String? = null,
    val pages: Int? = null,
    val hasCover: Boolean = false,
    val infoReady: Boolean = false,
    val lastReadAt: Long? = null,
    val location: String? = null,
    val progress: Double? = null,
    val chars: Int? = null,
    val sectionChars: String? = null,
    val sectionUnits: String? = null,
    val crop: String? = null,
    val finishedAt: Long? = null
) {
    /**
     * Built from id and format, e.g. id "a1" with format "epub" gives "a1.epub".
     */
    val storedName: String
        get() = "$id.$format"

    /**
     * Resolved by BookTitles.display from the custom title, the metadata title, the file name and
     * the format.
     */
    val title: String
        get() = BookTitles.display(customTitle, metaTitle, fileName, format)
}
