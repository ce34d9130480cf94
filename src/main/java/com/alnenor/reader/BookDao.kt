package com.alnenor.reader

interface BookDao {
    fun all(): List<Book>

    /**
     * The result is nullable, so callers must handle an unknown id.
     */
    fun get(id: String): Book?

    fun insert(book: Book): Long

    fun update(book: Book)

    fun delete(id: String)
}
