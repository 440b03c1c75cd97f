/*
 * Wraps a native track entry pointer. Every getter and setter is a single call into the skeleton
 * bindings with that pointer.
 */
package app.spine

import rs.lib.mp.spine.SpineAnimationStateListener

import core.NativeLibrary

class TrackEntry(private val ptr: Long) {
    /**
     * Public, so callers can check entries that AnimationState wrapped without a zero check; it is
     * true only for exactly zero.
     */
    val isNull: Boolean = ptr == 0L

    fun getAnimationName(): String {
        return NativeLibrary.getSkeletonApi().getBindings().trackEntryGetAnimationName(ptr)
    }

    fun getTrackRemainingTime(): Float {
        return NativeLibrary.getSkeletonApi().getBindings().trackEntryGetTrackRemainingTime(ptr)
    }

    fun getTrackTime(): Float {
        return NativeLibrary.getSkeletonApi().getBindings().trackEntryGetTrackTime(ptr)
    }

    fun isComplete(): Boolean {
        return NativeLibrary.getSkeletonApi().getBindings().trackEntryIsComplete(ptr)
    }

    fun setAlpha(alpha: Float) {
        NativeLibrary.getSkeletonApi().getBindings().trackEntrySetAlpha(ptr, alpha)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        NativeLibrary.getSkeletonApi().getBindings().trackEntrySetListener(ptr, listener)
    }

    fun setMixDuration(mixDuration: Float) {
        NativeLibrary.getSkeletonApi().getBindings().trackEntrySetMixDuration(ptr, mixDuration)
    }

    fun setReverse(reverse: Boolean) {
        NativeLibrary.getSkeletonApi().getBindings().trackEntrySetReverse(ptr, reverse)
    }

    fun setTimeScale(timeScale: Float) {
        NativeLibrary.getSkeletonApi().getBindings().trackEntrySetTimeScale(ptr, timeScale)
    }

    companion object
}
