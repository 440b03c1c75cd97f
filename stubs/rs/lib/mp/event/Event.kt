// Stand-in for the engine's event (rs.lib): a typed notification.
package rs.lib.mp.event

open class Event(val type: String)
