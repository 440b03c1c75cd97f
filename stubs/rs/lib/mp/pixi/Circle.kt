// Stand-in for the engine's circle shape (rs.lib): a filled circle of the display colour.
package rs.lib.mp.pixi

class Circle : DisplayObject() {
    private var radius = 0f

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun getRadius(): Float = radius

    override fun getLocalBounds() = Rectangle(-radius, -radius, 2 * radius, 2 * radius)
}
