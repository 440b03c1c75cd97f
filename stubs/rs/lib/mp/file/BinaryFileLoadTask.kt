// Stand-in for the engine's file task (rs.lib): reads "content://<zip asset>:<entry>" from the
// app's assets and finishes on the main looper, failing when the zip or entry is missing.
package rs.lib.mp.file

import android.os.Handler
import android.os.Looper
import core.Logger
import java.util.zip.ZipInputStream
import rs.lib.android.RsAndroidNative
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

open class BinaryFileLoadTask(val path: String) : Task() {
    private var bytes: ByteArray? = null

    fun getBytes(): ByteArray = bytes ?: error("not loaded: $path")

    override fun doStart() {
        val result = runCatching { read() }
        Handler(Looper.getMainLooper()).post {
            if (isFinished) return@post
            result.onSuccess {
                bytes = it
                done()
            }.onFailure {
                Logger.logError("load failed: $path $it")
                errorFinish(RsError("fileNotFound", "$path: ${it.message}"))
            }
        }
    }

    private fun read(): ByteArray {
        val location = path.removePrefix("content://")
        val split = location.lastIndexOf(':')
        val assets = RsAndroidNative.instance.context.assets
        if (split < 0) return assets.open(location).use { it.readBytes() }
        val entryName = location.substring(split + 1)
        ZipInputStream(assets.open(location.substring(0, split))).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == entryName) return zip.readBytes()
            }
        }
        throw java.io.FileNotFoundException(entryName)
    }
}
