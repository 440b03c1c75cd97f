package app.spine.actor

import app.spine.SpineDisplayObject
import app.spine.descriptor.SpineActorDescriptor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A landscape actor holding a SpineDisplayObject; touches hit the skeleton's bounds.
 */
class SpineActor(view: LandscapeView, private val descriptor: SpineActorDescriptor) : LandscapeActor(view, descriptor.spine) {
    val spine: SpineDisplayObject
        get() = descriptor.spine

    /** Starts the descriptor's animation, looping, and lets the skeleton advance with time. */
    fun setup() {
        descriptor.animationName?.let { spine.playAnimation(0, it, true, false) }
        spine.setPlaying(true)
    }

    override fun getLocalBounds() = spine.getBounds(0)
}
