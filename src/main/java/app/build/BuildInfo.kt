/*
 * Exposes DebugConfig.isDebug to Java callers as a static method.
 */
package app.build

import core.DebugConfig

object BuildInfo {
    @JvmStatic
    fun isDebug() = DebugConfig.isDebug
}
