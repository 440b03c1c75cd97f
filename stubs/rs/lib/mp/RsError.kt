// Stand-in for the engine's error (rs.lib).
package rs.lib.mp

open class RsError(val id: String, message: String?) : Exception(message)
