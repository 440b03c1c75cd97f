package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.Container

/**
 * A landscape: its parts, its navigator and the view it is attached to.
 */
open class Landscape {
    var navigator: Navigator? = null
    lateinit var view: LandscapeView
        private set
    val parts = mutableListOf<LandscapePart>()

    fun addPart(part: LandscapePart) {
        part.landscape = this
        parts.add(part)
    }

    /** The container a part attaches; a landscape puts its scene content in it. */
    open fun createContainer(part: LandscapePart) = Container()

    fun attach(view: LandscapeView) {
        this.view = view
        for (part in parts) {
            part.container = createContainer(part)
            part.preload()
        }
    }

    fun detach() {
        for (part in parts) part.detach()
    }
}
