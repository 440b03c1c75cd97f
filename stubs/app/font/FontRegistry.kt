// Stand-in for the engine's font registry: names the one font the text stand-in measures with.
package app.font

class Font(val name: String)

object FontRegistry {
    private val default = Font("default")

    fun default() = default
}
