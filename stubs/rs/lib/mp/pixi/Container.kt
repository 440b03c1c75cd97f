// Stand-in for the engine's plain container (rs.lib).
package rs.lib.mp.pixi

open class Container : DisplayObjectContainer()
