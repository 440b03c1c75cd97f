package report

import core.Logger

object ErrorReporter {
    /** Reports a non-fatal error to the log. */
    fun report(e: Throwable) {
        Logger.logError("ErrorReporter: $e")
    }
}
