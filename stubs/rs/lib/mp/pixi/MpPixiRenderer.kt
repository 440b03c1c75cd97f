// Stand-in for the engine's renderer (rs.lib): owns the stage, ticker, shaders, resource registry
// and texture manager, renders frames over the display tree and routes touches to the display
// object under them. No GPU work is done.
package rs.lib.mp.pixi

import android.os.SystemClock
import gl.GlCapabilities
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import threading.GlThreadController

abstract class MpPixiRenderer(val name: String) {
    val onContextDropped = Signal<Event>()
    val onContextCreated = Signal<Event>()
    val ticker = Ticker()
    var width = 0
        private set
    var height = 0
        private set
    var isRunning = false
        private set
    var isReady = false
        private set
    var hasGlContext = false
        private set
    var mpGl: MpGl? = null
        private set
    var glCapabilities: GlCapabilities? = null
        private set
    private val shaderManager = ShaderManager()
    private val resourceRegistry = ResourceRegistry()
    private var textureManager: TextureManager? = null
    private var stage: MpStage? = null
    private var threadController: GlThreadController? = null
    private var textureIds = 0
    private var downTarget: DisplayObject? = null

    fun getShaderManager() = shaderManager

    fun getResourceRegistry() = resourceRegistry

    fun getTextureManager(): TextureManager = textureManager ?: createTextureManager().also { textureManager = it }

    protected abstract fun createTextureManager(): TextureManager

    fun isStageInitialized() = stage != null

    fun getStage(): MpStage = stage ?: error("stage not initialized")

    fun setStage(stage: MpStage) {
        this.stage = stage
    }

    fun isThreadControllerInitialized() = threadController != null

    fun getThreadController(): GlThreadController = threadController ?: error("thread controller not initialized")

    fun setThreadController(controller: GlThreadController) {
        threadController = controller
    }

    fun setMpGl(gl: MpGl) {
        mpGl = gl
    }

    fun setHasGlContext(value: Boolean) {
        hasGlContext = value
    }

    fun setGlCapabilities(capabilities: GlCapabilities) {
        glCapabilities = capabilities
    }

    fun setReady(value: Boolean) {
        isReady = value
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    internal fun nextTextureId() = ++textureIds

    /** GL objects of the old context are gone: textures get new ids, as after a re-upload. */
    fun invalidateGlResources() {
        for (texture in getTextureManager().textures) texture.upload(nextTextureId())
    }

    open fun onSurfaceReady() {}

    open fun isRenderWhenDirty() = false

    open fun requestRender() {}

    fun setRunningState(value: Boolean) {
        isRunning = value
        ticker.reset()
    }

    fun renderFrame() {
        val stage = stage ?: return
        if (!isRunning || stage.isDisposed) return
        ticker.tick(SystemClock.uptimeMillis())
        getTextureManager().onUpdate()
        stage.tick(ticker.deltaMs)
        stage.render(0f, 0f, 1f, 1f)
    }

    /** A touch at surface pixels: motion goes to the object under it and its parents; an up on
     * the object that took the down is also a tap. */
    fun dispatchMotion(action: Int, x: Float, y: Float) {
        val target = stage?.hitTest(x, y)
        val event = RsMotionEvent(action, x, y)
        if (action == RsMotionEvent.DOWN) downTarget = target
        var node = target
        while (node != null) {
            node.onMotion.dispatch(event)
            if (event.isUp() && downTarget === target) node.onTap.dispatch(event)
            node = node.parent
        }
        if (event.isUp()) downTarget = null
    }

    fun dispose() {
        doDispose()
    }

    protected open fun doDispose() {
        isRunning = false
    }
}

class Ticker {
    var deltaMs = 0L
        private set
    private var lastMs = -1L

    fun tick(nowMs: Long) {
        deltaMs = if (lastMs < 0) 0 else nowMs - lastMs
        lastMs = nowMs
    }

    fun reset() {
        lastMs = -1
    }
}
