package app.spine.descriptor

import app.spine.SpineDisplayObject

/** What a SpineActor shows: its skeleton and the animation it starts with. */
class SpineActorDescriptor(val spine: SpineDisplayObject) {
    var animationName: String? = null
        private set

    fun setAnimation(name: String) {
        animationName = name
    }
}
