// Stand-in for the engine's bitmap manager: counts the bitmaps it tracks and dumps that count.
package bitmap

object BitmapManager {
    var enabled = false
    val bitmaps = mutableMapOf<String, Int>()

    fun isEnabled() = enabled

    fun dump() = bitmaps.entries.joinToString("\n") { "${it.key}: ${it.value} bytes" }.ifEmpty { "no bitmaps" }
}
