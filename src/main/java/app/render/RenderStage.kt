/*
 * Supplies the renderer's texture manager. In debug builds with BitmapManager enabled, it posts a
 * BitmapManager dump to the main thread every 200 updates.
 */
package app.render

import bitmap.BitmapManager

import core.DebugConfig
import core.Logger
import core.ThreadUtils

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureManager

class RenderStage(renderer: MpPixiRenderer): TextureManager(renderer) {

    object BitmapInfoLogger: () -> Unit {
        override fun invoke() {
            Logger.log(
                """
    BitmapManager...
    ${BitmapManager.dump()}
    """.trimIndent()
            )
        }
    }

    companion object {
        /**
         * Shared by all instances, so updates from several renderers advance one count; a dump is
         * posted at counts 0, 200, 400 and so on.
         */
        private var frameCounter = 0
    }

    override fun onUpdate() {
        if (DebugConfig.isDebug && BitmapManager.isEnabled()) {
            if (frameCounter % 200 == 0) {
                ThreadUtils.getMainThreadController().post(BitmapInfoLogger)
            }
            frameCounter++
        }
    }
}
