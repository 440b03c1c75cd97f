package core

object DebugConfig {
    /** True in a debuggable build; the launcher sets it from the app's flags. */
    @JvmField
    var isDebug = false

    const val adLogTag = "ads"
}
