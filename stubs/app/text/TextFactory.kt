// Stand-in for the engine's text rendering: a text field whose bounds follow its text and font
// size (half the size per character); no glyphs are drawn.
package app.text

import app.font.Font
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

class FontSpec(val font: Font, val size: Int)

class TextField(val fontSpec: FontSpec) : DisplayObject() {
    var text = ""
        private set

    fun setText(value: String) {
        text = value
    }

    override fun getLocalBounds() = Rectangle(0f, 0f, text.length * fontSpec.size / 2f, fontSpec.size.toFloat())
}

object TextFactory {
    fun create(fontSpec: FontSpec) = TextField(fontSpec)
}
