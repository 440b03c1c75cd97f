/*
 * Connects an Android GLSurfaceView to the MpPixiRenderer. The view's GL thread calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame, and this class turns those calls into
 * renderer state and frames. onSurfaceCreated records the context and sets needsInit, so the next
 * onSurfaceChanged drops GL-side resources, rebuilds the shader and resource state, and dispatches
 * the dropped and created events around sizing. The thread controller and stage are built only on
 * the first surface creation and are kept through later context changes. Disposal tears down the
 * stage, resources, textures and thread controller.
 */
package app.render

import android.opengl.GLSurfaceView

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import core.Logger
import core.ThreadUtils

import gl.GlCapabilities

import report.ErrorReporter

import rs.lib.android.RsAndroidNative
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.MpGl
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.TextureManager

import threading.GlThreadController

open class GlSurfaceRenderer(name: String, private val glSurfaceView: GLSurfaceView, private val stageBuilder: MpStage.Builder): MpPixiRenderer(name), GLSurfaceView.Renderer {
    /**
     * True from construction and after each onSurfaceCreated. The next onSurfaceChanged clears it,
     * so the rebuild runs once per context.
     */
    private var needsInit = true
    var gl: GL10? = null
    private fun resetStage() {
        getShaderManager().clear()
        getResourceRegistry().clear()
        setMpGl(MpGl(this, RsAndroidNative.instance))
    }

    override fun doDispose() {
        super.doDispose()
        if (isStageInitialized()) {
            getStage().dispose()
            // Disposing the stage is expected to release every registered resource; check throws
            // IllegalStateException if any remain.
            check(!getResourceRegistry().hasResources())
            getResourceRegistry().clear()
        }
        getTextureManager().clear()
        if (isThreadControllerInitialized()) getThreadController().dispose()

    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // The first size change after the surface was (re)created rebuilds the GL-side state
        if (needsInit) {
            needsInit = false
            invalidateGlResources()
            onContextDropped.dispatch(Event("dropped"))
            resetStage()
            setSize(
                width = width,
                height = height
            )
            onContextCreated.dispatch(Event("created"))
            return
        }
        this.setSize(
            width = width,
            height = height
        )
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Logger.log("AndroidPixiRenderer.onSurfaceCreated()")
        setHasGlContext(true)

        setMpGl(MpGl(this, RsAndroidNative.instance))


        // A non-null gl here means an earlier context existed and has been replaced. This is
        // reported but does not stop setup.
        if (this.gl != null) {
            ErrorReporter.report(IllegalStateException("glContext lost"))
        }
        this.gl = gl

        needsInit = true

        setGlCapabilities(GlCapabilities.detect())

        // Guarded so that a recreated surface keeps the existing thread controller and stage
        // instead of building new ones.
        if (!isThreadControllerInitialized()) {
            setThreadController(GlThreadController(glSurfaceView))
            Logger.log("GL threadController created, value=${getThreadController()}, currentThreadName=${ThreadUtils.getCurrentThreadName()}")

            setReady(true)
            setStage(this.stageBuilder.create(this))
        }
        onSurfaceReady()
    }

    override fun isRenderWhenDirty(): Boolean {
        return glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }


    override fun onDrawFrame(gl: GL10?) {
        renderFrame()
    }

    override fun requestRender() {
        glSurfaceView.requestRender()
    }

    override fun createTextureManager(): TextureManager {
        return RenderStage(this)
    }

    fun setRunning(value: Boolean) {
        super.setRunningState(value)
    }
}
