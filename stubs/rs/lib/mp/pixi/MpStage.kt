// Stand-in for the engine's stage (rs.lib): the root of the display tree of one renderer.
package rs.lib.mp.pixi

class MpStage(renderer: MpPixiRenderer) : Container() {
    init {
        setRenderer(renderer)
    }

    fun interface Builder {
        fun create(renderer: MpPixiRenderer): MpStage
    }
}
