// Stand-in for the engine's actor script (rs.lib): a script bound to one actor.
package rs.lib.mp.gl.actor

import rs.lib.mp.script.Script

open class ActorScript(val actor: Actor) : Script()

typealias ActorBehavior = ActorScript
