// Stand-in for the engine's rectangle (rs.lib).
package rs.lib.mp.pixi

data class Rectangle(val x: Float, val y: Float, val width: Float, val height: Float) {
    fun contains(px: Float, py: Float) = px >= x && py >= y && px <= x + width && py <= y + height
}
