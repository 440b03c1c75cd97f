// Stand-in for the engine's GL thread controller: runs work on the surface's GL thread.
package threading

import android.opengl.GLSurfaceView

class GlThreadController(private val view: GLSurfaceView) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }

    override fun toString() = "GlThreadController(disposed=$isDisposed)"
}
