/*
 * Wraps a native animation data pointer and forwards default and per-pair mix durations to the
 * skeleton bindings. A zero pointer only logs a warning and is still passed on.
 */
package app.spine

import core.Logger
import core.NativeLibrary

class AnimationData(private val ptr: Long) {
    private val isNull = ptr <= 0

    init {
        if (ptr == 0L) {
            Logger.warn("SpineAnimationData ptr = null")
        }
    }

    fun setDefaultMix(defaultMix: Float) {
        NativeLibrary.getSkeletonApi().getBindings().animDataSetDefaultMix(
            ptr, defaultMix
        )
    }

    fun setMix(fromName: String, toName: String, duration: Float) {
        NativeLibrary.getSkeletonApi().getBindings().animDataSetMix(
            ptr, fromName, toName, duration
        )
    }
}
