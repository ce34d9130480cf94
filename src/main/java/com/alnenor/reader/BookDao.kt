/*
 * Room access to the books table: list, fetch, insert, update and delete rows by string id.
 */
package com.alnenor.reader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface BookDao {
    /**
     * Newest imports come first.
     */
    @Query("SELECT * FROM books ORDER BY importedAt DESC")
    fun all(): List<Book>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM books WHERE id = :id")
    fun get(id: String): Book?

    @Insert
    fun insert(book: Book): Long

    @Update
    fun update(book: Book)

    @Query("DELETE FROM books WHERE id = :id")
    fun delete(id: String)
}
