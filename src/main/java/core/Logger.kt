package core

/**
 * The app's log: one line a message on standard output, with its level and an optional tag.
 */
object Logger {
    @JvmStatic
    fun log(message: String) = write("I", null, message)

    @JvmStatic
    fun warn(message: String) = write("W", null, message)

    @JvmStatic
    fun logError(message: String) = write("E", null, message)

    @JvmStatic
    fun logWithTag(tag: String, message: String) = write("I", tag, message)

    private fun write(level: String, tag: String?, message: String) {
        println(if (tag == null) "$level $message" else "$level [$tag] $message")
    }
}
