package yo.lib.mp.gl.landscape.core

import geom.Vector2
import geom.Vector3

/**
 * Perspective from an eye eyeHeight above the ground at world z 0, looking along +z: a world
 * point (x, y, z) shows at local (x, eyeHeight - y) * focal / z. The other calls invert it.
 */
class Projector(private val focal: Float = 400f, private val eyeHeight: Float = 200f) {
    fun toLocal(p: Vector3) = Vector2(p.x * focal / p.z, (eyeHeight - p.y) * focal / p.z)

    /** World z of a ground point shown at local y. */
    fun depthForY(localY: Float) = eyeHeight * focal / localY

    fun xAtDepth(localX: Float, z: Float) = localX * z / focal

    fun yAtDepth(localY: Float, z: Float) = eyeHeight - localY * z / focal

    /** How large one world unit shows at world z. */
    fun scaleForY(z: Float) = focal / z
}
