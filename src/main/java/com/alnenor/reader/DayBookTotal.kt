package com.alnenor.reader

/** Reading totals (time, characters, pages) per book for one calendar day. */
data class DayBookTotal(val day: String, val bookId: String, val ms: Long, val chars: Long, val pages: Long)
