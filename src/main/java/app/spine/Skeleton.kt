/*
 * Wraps a native skeleton pointer for skin, attachment and horizontal scale calls through the
 * skeleton bindings. A zero pointer is logged but still used.
 */
package app.spine

import core.Logger
import core.NativeLibrary

class Skeleton(private val ptr: Long) {
    private val isNull = ptr <= 0

    init {
        if (ptr == 0L) {
            Logger.warn("SpineSkeleton ptr = null")
        }
    }

    fun getSkin(): String {
        // A null skin name from native code becomes an empty string, so callers always get a
        // non-null value.
        return NativeLibrary.getSkeletonApi().getBindings().skeletonGetSkin(ptr) ?: ""
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        NativeLibrary.getSkeletonApi().getBindings().skeletonSetAttachment(ptr, slotName, attachmentName)
    }

    fun setScaleX(scaleX: Float) {
        NativeLibrary.getSkeletonApi().getBindings().skeletonSetScaleX(ptr, scaleX)
    }

    fun setSkin(skinName: String) {
        NativeLibrary.getSkeletonApi().getBindings().skeletonSetSkin(ptr, skinName)
    }
}
