// Stand-in for the engine's GL-side resources (rs.lib): GL binding, shaders, the registry of GPU
// resources and textures. Nothing reaches a GPU; ids and registration are real.
package rs.lib.mp.pixi

import rs.lib.android.RsAndroidNative
import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.task.TaskEvent

class MpGl(val renderer: MpPixiRenderer, val native: RsAndroidNative)

class Shader(val path: String) {
    var uniforms = mutableMapOf<String, FloatArray>()
    var isBound = false
        private set

    fun bind() {
        isBound = true
    }

    fun setUniformMatrix(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf(16 * count)
    }
}

class ShaderManager {
    private val shaders = mutableMapOf<String, Shader>()

    fun loadShader(renderer: MpPixiRenderer, path: String): Shader = shaders.getOrPut(path) { Shader(path) }

    fun clear() = shaders.clear()
}

class ResourceRegistry {
    private val resources = mutableSetOf<Any>()

    fun add(resource: Any) = resources.add(resource)

    fun remove(resource: Any) = resources.remove(resource)

    fun hasResources() = resources.isNotEmpty()

    fun clear() = resources.clear()
}

class MpTexture(private val renderer: MpPixiRenderer, private var textureId: Int) {
    fun getTextureId() = textureId

    internal fun upload(id: Int) {
        textureId = id
    }

    fun release() {
        if (textureId == -1) return
        textureId = -1
        renderer.getResourceRegistry().remove(this)
        renderer.getTextureManager().textures.remove(this)
    }
}

/** Loads an image file and uploads it as a texture. */
class TextureLoadTask(private val renderer: MpPixiRenderer, path: String) : BinaryFileLoadTask(path) {
    var texture: MpTexture? = null
        private set

    override fun doFinish(event: TaskEvent) {
        if (!isSuccess) return
        val texture = MpTexture(renderer, renderer.nextTextureId())
        renderer.getResourceRegistry().add(texture)
        renderer.getTextureManager().textures.add(texture)
        this.texture = texture
    }
}

open class TextureManager(val renderer: MpPixiRenderer) {
    val textures = mutableListOf<MpTexture>()

    fun loadTexture(renderer: MpPixiRenderer, path: String, flags: Int): TextureLoadTask = TextureLoadTask(renderer, path)

    fun clear() = textures.clear()

    /** Called once a frame before the stage updates. */
    open fun onUpdate() {}
}
