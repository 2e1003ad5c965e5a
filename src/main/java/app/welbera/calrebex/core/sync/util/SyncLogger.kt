/*
 * Writes tagged log lines for sync components: info and debug go to standard output, warnings and
 * errors to standard error, each with the shared prefix and the component name in brackets.
 */
package app.welbera.calrebex.core.sync.util

object SyncLogger {
    private const val TAG_PREFIX = "[CalreBexSync]"

    fun i(component: String, message: String) {
        println("$TAG_PREFIX [$component] INFO: $message")
    }

    fun d(component: String, message: String) {
        println("$TAG_PREFIX [$component] DEBUG: $message")
    }

    fun w(component: String, message: String, throwable: Throwable? = null) {
        // For example: "[CalreBexSync] [Net] WARN: timeout - Exception: reset", followed by the
        // stack trace.
        System.err.println("$TAG_PREFIX [$component] WARN: $message${throwable?.let { " - Exception: ${it.message}" } ?: ""}")
        throwable?.printStackTrace(System.err)
    }

    fun e(component: String, message: String, throwable: Throwable? = null) {
        // Same format as w with ERROR in place of WARN; a throwable with no message prints as " -
        // Exception: null".
        System.err.println("$TAG_PREFIX [$component] ERROR: $message${throwable?.let { " - Exception: ${it.message}" } ?: ""}")
        throwable?.printStackTrace(System.err)
    }
}
