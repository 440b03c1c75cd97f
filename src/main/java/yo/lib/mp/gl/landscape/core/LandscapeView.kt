package yo.lib.mp.gl.landscape.core

import java.util.Calendar
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer

class TimeModel {
    /** Local hours of the day, 0 until 24. */
    fun getTimeOfDay(): Float {
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f
    }
}

class LandscapeContext {
    val timeModel = TimeModel()
}

/**
 * Shows a landscape, centred across the surface and 30% down it; its projector maps world to local coordinates.
 */
class LandscapeView(renderer: MpPixiRenderer, val landscape: Landscape, val context: LandscapeContext = LandscapeContext()) : Container() {
    val projector = Projector()

    init {
        setRenderer(renderer)
        landscape.attach(this)
    }

    override fun tick(deltaMs: Long) {
        x = getRenderer().width / 2f
        y = getRenderer().height * 0.3f
        super.tick(deltaMs)
    }

    override fun doDispose() {
        landscape.detach()
        super.doDispose()
    }
}
