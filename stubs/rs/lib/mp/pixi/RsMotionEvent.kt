// Stand-in for the engine's motion event (rs.lib): action codes as Android's MotionEvent.
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class RsMotionEvent(val action: Int, val x: Float, val y: Float) : Event("motion") {
    fun isUp() = action == UP

    companion object {
        const val DOWN = 0
        const val UP = 1
        const val MOVE = 2
    }
}
