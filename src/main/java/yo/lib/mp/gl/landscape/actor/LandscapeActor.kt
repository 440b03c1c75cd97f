package yo.lib.mp.gl.landscape.actor

import geom.Vector3
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An actor of a landscape view: each frame it shows at its world position through the view's
 * projector, scaled by depth.
 */
open class LandscapeActor(val view: LandscapeView, content: DisplayObject) : Actor(content) {
    private var baseScale = 1f

    override fun setScale(scale: Float) {
        baseScale = scale
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        val local = view.projector.toLocal(Vector3(worldX, worldY, worldZ))
        x = local.x
        y = local.y
        super.setScale(baseScale * view.projector.scaleForY(worldZ))
    }
}
