/*
 * Writes Android log messages only when the logger's configured level is at least the level each
 * call needs, and echoes every written message to standard output as "tag: message".
 */
package me.appday.insight.integration

import android.util.Log

class Logger(private val tag: String, private val logLevel: LogLevel) {
    companion object {
        private const val DEFAULT_TAG = "Insight"

        fun with(level: LogLevel): Logger {
            return Logger(DEFAULT_TAG, level)
        }
    }

    /**
     * Declaration order sets the comparison order, so NONE < INFO < DEBUG < VERBOSE.
     */
    enum class LogLevel {
        NONE,
        INFO,
        DEBUG,
        VERBOSE;
        fun log(): Boolean {
            return this != NONE
        }
    }

    private fun shouldLog(level: LogLevel): Boolean {
        // For example, a DEBUG logger writes info, error and debug messages but skips verbose
        // ones, and a NONE logger writes nothing.
        return this.logLevel >= level
    }

    fun debug(message: String) {
        if (shouldLog(LogLevel.DEBUG)) {
            Log.d(tag, message)
            println("$tag: $message")
        }
    }

    // Errors share the INFO threshold; there is no separate error level.
    fun error(message: String, vararg extra: Any) {
        if (shouldLog(LogLevel.INFO)) {
            Log.e(tag, message)
            println("$tag: $message")
        }
    }

    fun error(error: Throwable, message: String) {
        if (shouldLog(LogLevel.INFO)) {
            Log.e(tag, message, error)
            println("$tag: $message")
        }
    }

    fun info(message: String) {
        if (shouldLog(LogLevel.INFO)) {
            Log.i(tag, message)
            println("$tag: $message")
        }
    }

    /**
     * The result's tag is "Insight-" plus the given tag, not this logger's tag, so sub-loggers do
     * not nest; the level carries over.
     */
    fun subLog(tag: String): Logger {
        return Logger("Insight-$tag", logLevel)
    }

    fun verbose(message: String) {
        if (shouldLog(LogLevel.VERBOSE)) {
            Log.v(tag, message)
            println("$tag: $message")
        }
    }
}
