// Stand-in for the engine's file task factory (rs.lib).
package rs.lib.mp.file

object FileTaskFactory {
    fun createBinaryLoadTask(path: String) = BinaryFileLoadTask(path)
}
