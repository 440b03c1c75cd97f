// Stand-in for the engine's GL capability probe: reports the plain GLES 2 profile of the
// renderer stand-in.
package gl

class GlCapabilities(val glesVersion: Int, val maxTextureSize: Int) {
    companion object {
        fun detect() = GlCapabilities(2, 2048)
    }
}
