/*
 * Builds the village landscape from three pieces: a Navigator over fixed points with two-way
 * links, one VillageLandscape part, and, in each part's container, a row of five labelled coloured
 * circles named after their words. The ball flag is only stored and read back through
 * isBallEnabled.
 */
package app.character

import app.text.FontSpec
import app.text.TextFactory
import app.font.FontRegistry
import geom.Vector2
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.NavPoint
import yo.lib.mp.gl.landscape.core.Navigator

/**
 * The village: its navigation points, the "buttons" row below the scene and the
 * VillageLandscape part with the old man, his door and the dog.
 */
class VillageLandscape2(private val ballEnabled: Boolean = false) : Landscape() {
    init {
        // Each (id, x, z) triple becomes a NavPoint at Vector2(x, z), so the vector's y holds
        // world z.
        navigator = Navigator(POINTS.map { (id, x, z) -> NavPoint(id, Vector2(x.toFloat(), z.toFloat())) }, LINKS)
        // Adding the part only sets its landscape; its container is created later, when the
        // landscape is attached to a view.
        addPart(VillageLandscape("landscape/village2"))
    }

    fun isBallEnabled() = ballEnabled

    override fun createContainer(part: LandscapePart) = Container().apply {
        val buttons = Container().apply {
            name = "buttons"
            y = 480f
        }
        BUTTONS.forEachIndexed { i, (word, color) ->
            buttons.addChild(Container().apply {
                name = word
                // The buttons sit 120 apart and are centred on the middle one: index 0 is at -240,
                // index 2 at 0 and index 4 at 240.
                x = (i - 2) * 120f
                addChild(Circle().apply {
                    this.color = color
                    setRadius(40f)
                })
                // Labels are roughly centred: x moves left 5 per character, so "house" starts at
                // -25, and y raises the text by 10.
                addChild(TextFactory.create(FontSpec(FontRegistry.default(), 20)).apply {
                    setText(word)
                    this.color = 0xFFFFFF
                    x = -word.length * 5f
                    y = -10f
                })
            })
        }
        addChild(buttons)
    }

    companion object {
        private val BUTTONS = listOf(
            "house" to 0x2E7D32, "fish" to 0x1565C0, "dog" to 0xE65100, "workout" to 0xC62828, "yoga" to 0x6A1B9A
        )

        /** Id, world x, world z; the door is point 2. */
        private val POINTS = listOf(
            Triple(0, -180, 380), Triple(1, 100, 340), Triple(2, -2, 456), Triple(3, 40, 430),
            Triple(4, 150, 420), Triple(5, -300, 360), Triple(6, -120, 300), Triple(7, 120, 380),
            Triple(8, 160, 360), Triple(9, 60, 390), Triple(10, -420, 430), Triple(11, -250, 300),
            Triple(12, -150, 420), Triple(13, -60, 280), Triple(14, 250, 420), Triple(15, 330, 300),
            Triple(16, 0, 240), Triple(17, -330, 250), Triple(18, 250, 280), Triple(19, 380, 380),
            Triple(20, 80, 300), Triple(21, 260, 360), Triple(22, 520, 340), Triple(23, -40, 350),
            Triple(24, -520, 340)
        )

        /**
         * Each link is listed once, and the Navigator adds both directions.
         */
        private val LINKS = listOf(
            2 to 3, 2 to 12, 3 to 9, 3 to 4, 9 to 7, 7 to 8, 8 to 21, 9 to 23, 23 to 0, 0 to 12,
            0 to 5, 5 to 10, 5 to 24, 5 to 11, 11 to 17, 11 to 6, 6 to 13, 13 to 16, 13 to 23,
            16 to 20, 20 to 1, 1 to 23, 1 to 21, 21 to 22, 21 to 19, 19 to 14, 14 to 4, 4 to 8,
            21 to 15, 15 to 18, 18 to 1, 10 to 12
        )
    }
}
