package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.task.Task

/**
 * A part of a landscape: it preloads, then attaches its container to the view.
 */
abstract class LandscapePart(val path: String) {
    lateinit var landscape: Landscape
    lateinit var container: Container
    var isAttached = false
        private set
    val view: LandscapeView
        get() = landscape.view
    val renderer
        get() = view.getRenderer()
    val context
        get() = view.context

    /** Attaches once the preload task has finished, at once when there is none. */
    fun preload() {
        val task = doCreatePreloadTask()
        if (task == null || task.isFinished) attach() else task.onFinishSignal.addOnce(EventListener { attach() })
    }

    private fun attach() {
        if (view.isDisposed) return
        view.addChild(container)
        isAttached = true
        doAfterAttach()
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        doDetach()
    }

    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doAfterAttach() {}

    protected open fun doDetach() {}
}
