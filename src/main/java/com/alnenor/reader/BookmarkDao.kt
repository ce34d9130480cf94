/*
 * Room access to bookmarks: an insert aborts on a duplicate (bookId, location) pair, and reads
 * return one book ordered by fraction or all bookmarks newest first.
 */
package com.alnenor.reader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(bookmark: Bookmark): Long

    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId ORDER BY fraction")
    fun forBook(bookId: String): List<Bookmark>

    @Query("SELECT * FROM bookmarks ORDER BY createdAt DESC")
    fun all(): List<Bookmark>

    /**
     * Deletes the book's bookmarks whose ids are not listed, so ids names the ones to keep.
     */
    @Query("DELETE FROM bookmarks WHERE bookId = :bookId AND id NOT IN (:ids)")
    fun delete(bookId: String, ids: List<Long>)

}
