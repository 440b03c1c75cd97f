// Stand-in for the engine's actor (rs.lib): a display container placed by world coordinates,
// holding its content and running one script at a time.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.Script

open class Actor(val content: DisplayObject) : DisplayObjectContainer() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    /** World x units a second. */
    var vx = 0f
    var isZOrderUpdateEnabled = false
    var script: Script? = null
        private set

    init {
        addChild(content)
    }

    /** Replaces the running script. */
    fun runScript(script: Script) {
        this.script?.dispose()
        this.script = script
        script.start()
    }

    override fun tick(deltaMs: Long) {
        worldX += vx * deltaMs / 1000f
        script?.tick(deltaMs)
        super.tick(deltaMs)
    }

    override fun doDispose() {
        script?.dispose()
        super.doDispose()
    }
}
