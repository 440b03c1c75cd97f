// Stand-in for the engine's display object (rs.lib): a node of the display tree with a 2D
// transform, colour, motion signals and hooks for init, update, render and dispose. No GL is
// drawn; the transform and hit testing are real.
package rs.lib.mp.pixi

import rs.lib.mp.event.Signal

open class DisplayObject {
    var name: String? = null
    var parent: DisplayObjectContainer? = null
        internal set
    var x = 0f
    var y = 0f
    var pivotX = 0f
    var pivotY = 0f
    var scaleX = 1f
    var scaleY = 1f
    open var alpha = 1f
    open var color = 0xFFFFFF
        set(value) {
            field = value
            _colorTransform = floatArrayOf(
                (value shr 16 and 0xFF) / 255f, (value shr 8 and 0xFF) / 255f, (value and 0xFF) / 255f, 1f,
                0f, 0f, 0f, 0f
            )
            updateColorTransform()
        }
    var isVisible = true
    var isInteractive = false
    var isUpdateEnabled = false
    var isDisposed = false
        private set
    var shader: Shader? = null
    val onMotion = Signal<RsMotionEvent>()
    val onTap = Signal<RsMotionEvent>()

    /** Multiply RGBA then add RGBA; null until a colour is set. */
    protected var _colorTransform: FloatArray? = null
    private var renderer: MpPixiRenderer? = null
    private var initialized = false

    /** Screen position of the local origin and screen scale, as of the last frame. */
    var globalX = 0f
        private set
    var globalY = 0f
        private set
    var globalScaleX = 1f
        private set
    var globalScaleY = 1f
        private set

    open fun setScale(scale: Float) {
        scaleX = scale
        scaleY = scale
    }

    fun setRenderer(renderer: MpPixiRenderer) {
        this.renderer = renderer
    }

    fun getRenderer(): MpPixiRenderer = renderer ?: parent?.getRenderer() ?: error("no renderer")

    fun requireShader(): Shader = shader ?: error("no shader")

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
        parent?.removeChild(this)
    }

    protected open fun doDispose() {}

    protected open fun doInit() {}

    protected open fun doRender(transform: FloatArray) {}

    protected open fun doUpdateTransform() {}

    open fun updateColorTransform() {}

    /** Called once a frame with the ticker's milliseconds. */
    open fun tick(deltaMs: Long) {}

    /** Local rectangle that takes touches, or null. */
    open fun getLocalBounds(): Rectangle? = null

    internal open fun render(parentX: Float, parentY: Float, parentScaleX: Float, parentScaleY: Float) {
        if (!isVisible || isDisposed) return
        if (!initialized) {
            initialized = true
            doInit()
        }
        if (isUpdateEnabled) doUpdateTransform()
        globalScaleX = parentScaleX * scaleX
        globalScaleY = parentScaleY * scaleY
        globalX = parentX + (x - pivotX * scaleX) * parentScaleX
        globalY = parentY + (y - pivotY * scaleY) * parentScaleY
        doRender(floatArrayOf(
            globalScaleX, 0f, 0f, 0f, 0f, globalScaleY, 0f, 0f, 0f, 0f, 1f, 0f, globalX, globalY, 0f, 1f
        ))
    }

    /** The deepest visible object under the screen point. */
    internal open fun hitTest(screenX: Float, screenY: Float): DisplayObject? {
        if (!isVisible || isDisposed) return null
        val bounds = getLocalBounds() ?: return null
        val lx = (screenX - globalX) / globalScaleX
        val ly = (screenY - globalY) / globalScaleY
        return if (bounds.contains(lx, ly)) this else null
    }
}
