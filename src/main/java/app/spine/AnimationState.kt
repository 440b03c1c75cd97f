/*
 * Wraps a native animation state pointer. Each method is one call into the skeleton bindings, and
 * methods that return a track wrap the pointer the native side hands back in a TrackEntry.
 */
package app.spine

import rs.lib.mp.spine.SpineAnimationStateListener

import core.Logger
import core.NativeLibrary

class AnimationState(private val ptr: Long) {
    private val isNull = ptr <= 0

    init {
        if (ptr == 0L) {
            Logger.warn("SpineAnimationState ptr = null")
        }
    }

    /**
     * The returned pointer is wrapped without a zero check; callers can test TrackEntry.isNull.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): TrackEntry = TrackEntry(
        NativeLibrary.getSkeletonApi().getBindings().animStateAddAnimation(ptr, trackIndex, animationName, loop, delay)
    )

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): TrackEntry = TrackEntry(
        NativeLibrary.getSkeletonApi().getBindings().animStateAddEmptyAnimation(ptr, trackIndex, mixDuration, delay)
    )

    fun getCurrent(trackIndex: Int): TrackEntry? {
        // A zero pointer becomes null here instead of a TrackEntry, unlike the add and set
        // methods, which always return an entry.
        val ptrOrZero = NativeLibrary.getSkeletonApi().getBindings().animStateGetCurrent(ptr, trackIndex)
        return if (ptrOrZero == 0L) null else TrackEntry(ptrOrZero)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): TrackEntry = TrackEntry(
        NativeLibrary.getSkeletonApi().getBindings().animStateSetAnimation(ptr, trackIndex, animationName, loop)
    )

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): TrackEntry = TrackEntry(
        NativeLibrary.getSkeletonApi().getBindings().animStateSetEmptyAnimation(ptr, trackIndex, mixDuration)
    )

    fun clearTrack(trackIndex: Int) {
        NativeLibrary.getSkeletonApi().getBindings().animStateClearTrack(ptr, trackIndex)
    }

    fun clearTracks() {
        NativeLibrary.getSkeletonApi().getBindings().animStateClearTracks(ptr)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        NativeLibrary.getSkeletonApi().getBindings().animStateSetListener(ptr, listener)
    }

    companion object
}
