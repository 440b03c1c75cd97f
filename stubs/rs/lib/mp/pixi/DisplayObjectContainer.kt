// Stand-in for the engine's display container (rs.lib): ordered children, found by name; an
// optional sort key reorders them each frame (last drawn is on top and takes touches first).
package rs.lib.mp.pixi

open class DisplayObjectContainer : DisplayObject() {
    val children = mutableListOf<DisplayObject>()
    var sortKey: ((DisplayObject) -> Float)? = null

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }

    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByName(name: String): DisplayObject =
        getChildByNameOrNull(name) ?: throw NoSuchElementException("no child named $name")

    override fun tick(deltaMs: Long) {
        sortKey?.let { key -> children.sortBy(key) }
        for (child in children.toList()) child.tick(deltaMs)
    }

    override fun doDispose() {
        for (child in children.toList()) child.dispose()
    }

    override fun render(parentX: Float, parentY: Float, parentScaleX: Float, parentScaleY: Float) {
        super.render(parentX, parentY, parentScaleX, parentScaleY)
        if (!isVisible || isDisposed) return
        for (child in children.toList()) child.render(globalX, globalY, globalScaleX, globalScaleY)
    }

    override fun hitTest(screenX: Float, screenY: Float): DisplayObject? {
        if (!isVisible || isDisposed) return null
        for (child in children.asReversed()) {
            child.hitTest(screenX, screenY)?.let { return it }
        }
        return super.hitTest(screenX, screenY)
    }
}
