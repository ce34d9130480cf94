/*
 * Holds one result for the newest begin token and hands it out once, only after pageReady and
 * before the next pageStarted.
 */
package com.alnenor.reader

class ExternalOpenQueue {
    data class Result(val id: String? = null, val error: String? = null)

    private var serial = 0
    private var pending: Result? = null
    private var ready = false

    fun begin(): Int {
        pending = null
        return ++serial
    }

    fun complete(token: Int, result: Result) {
        // Stale tokens are ignored.
        if (token == serial) pending = result
    }

    fun pageStarted() {
        ready = false
    }

    fun pageReady() {
        ready = true
    }

    fun take(): Result? = if (ready) pending.also { pending = null } else null
}
