/*
 * Room access to annotation rows: put inserts or fully replaces a row by id, forBook lists a
 * book's live rows by position, and delete only stamps deletedAt.
 */
package com.alnenor.reader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AnnotationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(annotation: Annotation)
    @Query("SELECT * FROM annotations WHERE bookId = :bookId AND deletedAt IS NULL ORDER BY fraction")
    fun forBook(bookId: String): List<Annotation>
    /**
     * Deleted rows are returned here too, so callers can still check deletedAt.
     */
    @Query("SELECT * FROM annotations WHERE id = :id")
    fun get(id: String): Annotation?
    @Query("UPDATE annotations SET deletedAt = :now, updatedAt = :now WHERE bookId = :bookId AND id = :id")
    fun delete(bookId: String, id: String, now: Long)
}
