package com.alnenor.reader

/**
 * Whether the screen is held on. A null lockMs follows the system and never holds it; 0 holds it
 * for as long as the reader is resumed; a positive lockMs holds it until lockMs after lastActivity.
 */
class KeepAwake {
    var lockMs: Long? = null
    var lastActivity = 0L

    fun keepOn(now: Long): Boolean {
        val lock = lockMs ?: return false
        return lock == 0L || now < lastActivity + lock
    }

    /** Ms from [now] until a timed lock ends, or null when nothing is timed. */
    fun nextCheck(now: Long): Long? {
        val lock = lockMs?.takeIf { it > 0 } ?: return null
        return lastActivity + lock - now
    }
}
