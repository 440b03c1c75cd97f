// Stand-in for the engine's actor helpers (rs.lib).
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

object ActorUtil {
    /** Sorts actors that ask for it by depth each frame, far ones first; other children stay on top. */
    fun prepareContainer(container: DisplayObjectContainer) {
        container.sortKey = { child ->
            if (child is Actor && child.isZOrderUpdateEnabled) -child.worldZ else Float.MAX_VALUE
        }
    }
}
