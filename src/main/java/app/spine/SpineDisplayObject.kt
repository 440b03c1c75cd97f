/*
 * Draws a Spine skeleton held by the native skeleton library. Construction loads the skeleton into
 * a native handle and wraps the skeleton, animation state and animation data pointers that the
 * load returns. Animation, mix, attachment and color calls forward to those wrappers or to the
 * handle. Each render binds the spine shader and asks native code to draw with the texture's id.
 * When autoScale is on, each transform update advances the animation by the ticker's elapsed time.
 * Disposal frees the native handle and drops any load-cache entries that hold this object.
 */
package app.spine

import kotlin.math.max
import kotlin.math.min

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle

import core.Logger
import core.NativeLibrary
import core.NativeSkeletonApi

class SpineDisplayObject(renderer: MpPixiRenderer, private val path: String, private val skeletonPaths: List<String>, bs: ByteArray?, list: List<ByteArray>?): DisplayObject() {
    var texture: MpTexture? = null
    private val nativeApi: NativeSkeletonApi = NativeLibrary.getSkeletonApi()
    /**
     * Native handle used by every per-skeleton binding call; doDispose sets it to -1 once the
     * skeleton is freed.
     */
    private var skeletonHandle: Int = 0
    var skeleton: Skeleton
        private set
    var animationState: AnimationState
        private set
    private var animationData: AnimationData
    var autoScale: Boolean = false

    /** A playing skeleton advances with the ticker on each update. */
    fun setPlaying(value: Boolean) {
        autoScale = value
    }

    override var color: Int
        get() = super.color
        set(color) {
            super.color = color
        }

    fun getBounds(slotsCount: Int): Rectangle {
        val floats = floatArrayOf(0f, 0f, 0f, 0f)
        // Native code fills the four floats, which are passed to the Rectangle in the same order.
        nativeApi.getBindings().getBounds(skeletonHandle, slotsCount, floats)
        return Rectangle(floats[0], floats[1], floats[2], floats[3])
    }

    override fun doDispose() {
        Logger.log("doDispose $skeletonHandle")
        texture?.release()
        SkeletonLoadTask.removeEntriesFor(this)
        NativeLibrary.getSkeletonApi().getBindings().freeSkeleton(skeletonHandle)
        skeletonHandle = -1
        super.doDispose()
    }

    override fun doInit() {
        this.shader = getRenderer().getShaderManager().loadShader(
            getRenderer(),
            "shaders/spine.glsl"
        )
    }

    override fun doRender(transform: FloatArray) {
        val texture = this.texture
        // With no texture yet, or a texture id of -1, nothing is drawn this frame.
        if (texture == null || texture.getTextureId() == -1) {
            return
        }
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        NativeLibrary.getSkeletonApi().getBindings().renderSkeleton(skeletonHandle, texture.getTextureId())
    }

    override fun doUpdateTransform() {
        super.doUpdateTransform()
        if (this.autoScale) {
            // deltaMs is converted to seconds; for example, 16 ms advances the skeleton by 0.016.
            advanceTime(0.001f * getRenderer().ticker.deltaMs)
        }
    }

    init {
        this.isUpdateEnabled = true
        // Out array that the native load fills with three pointers, in this order: skeleton,
        // animation state and animation data.
        val pIds = longArrayOf(0, 0, 0)
        this.setRenderer(renderer)
        skeletonHandle = NativeLibrary.getSkeletonApi().getBindings()
            .loadSkeleton(renderer, path, skeletonPaths.toTypedArray(), bs, list?.toTypedArray(), pIds)
        skeleton = Skeleton(pIds[0])
        animationState = AnimationState(pIds[1])
        animationData = AnimationData(pIds[2])
    }

    fun playAnimation(trackIndex: Int, animationName: String, loop: Boolean, replaceCurrent: Boolean, timeScale: Float = 1f, alpha: Float = 1f): TrackEntry {
        val entry = if (replaceCurrent) {
            animationState.addAnimation(
                trackIndex, animationName, loop, 0.0f
            )
        } else {
            animationState.setAnimation(trackIndex, animationName, loop)
        }
        entry.setTimeScale(timeScale)
        entry.setAlpha(alpha)
        // Runs one native update with zero elapsed time right after the track change, so no
        // animation time passes.
        nativeApi.getBindings().update(skeletonHandle, 0.0f)
        return entry
    }

    fun setTrackEmpty(trackIndex: Int, useAdd: Boolean, mixDuration: Float) {
        if (useAdd) {
            animationState.addEmptyAnimation(trackIndex, mixDuration, 0.0f)
        } else {
            animationState.setEmptyAnimation(trackIndex, mixDuration)
        }
        nativeApi.getBindings().update(skeletonHandle, 0.0f)
    }

    fun setDefaultMix(defaultMix: Float) {
        animationData.setDefaultMix(defaultMix)
    }

    fun setMix(fromName: String, toName: String, duration: Float) {
        animationData.setMix(fromName, toName, duration)
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        skeleton.setAttachment(slotName, attachmentName)
    }

    fun advanceTime(delta: Float) {
        NativeLibrary.getSkeletonApi().getBindings().update(skeletonHandle, delta)
    }

    fun reloadSkeleton(skeletonPath: String) {
        val oldSkeleton = skeleton
        // The skin is read before setSkeleton replaces the native pointers, then reapplied to the
        // new skeleton.
        val oldSkin = oldSkeleton.getSkin()
        val pIds = longArrayOf(0, 0, 0)
        NativeLibrary.getSkeletonApi().getBindings().setSkeleton(skeletonHandle, skeletonPath, pIds)
        skeleton = Skeleton(pIds[0])
        animationState = AnimationState(pIds[1])
        animationData = AnimationData(pIds[2])
        skeleton.setSkin(oldSkin)
    }

    /**
     * ct needs at least eight values: indices 0 to 3 form the multiply color and 4 to 7 the
     * additive color.
     */
    fun setSlotColor(slot: String, ct: FloatArray) {
        val multiply = floatArrayOf(
            ct[0], ct[1], ct[2], ct[3]
        )
        val add = floatArrayOf(
            ct[4], ct[5], ct[6], ct[7]
        )
        nativeApi.getBindings().setColorForSlot(skeletonHandle, slot, multiply, add)
    }

    fun copy(): SpineDisplayObject {
        // Copies are built with null atlas and skeleton data, so only the renderer, path and
        // skeleton paths reach the native load.
        return SpineDisplayObject(getRenderer(), path, skeletonPaths, null, null)
    }

    override var alpha: Float
        get() = super.alpha
        set(alpha) {
            // Clamped to the range 0 to 1 (for example, 1.4 becomes 1.0 and -0.2 becomes 0.0),
            // then pushed to native code.
            super.alpha = min(max(alpha, 0.0f), 1.0f)
            updateColorTransform()
        }

    override fun updateColorTransform() {
        // Without a color transform, nothing is sent to native code.
        val colorTransform = this._colorTransform ?: return
        // Only the multiply alpha is scaled by alpha; a transform alpha of 1.0 with an alpha of
        // 0.5 sends 0.5.
        val multiply = floatArrayOf(
            colorTransform[0],
            colorTransform[1],
            colorTransform[2],
            colorTransform[3] * alpha
        )
        val add = floatArrayOf(
            colorTransform[4],
            colorTransform[5],
            colorTransform[6],
            colorTransform[7]
        )
        nativeApi.getBindings().setColor(skeletonHandle, multiply, add)
    }
}
