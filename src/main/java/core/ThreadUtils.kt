/*
 * Static helpers for the thread name, the clock time and seeds, plus one shared controller that
 * posts actions onto the main looper. The controller's Handler is created lazily, on its first
 * post.
 */
package core

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainThreadController = MainThreadController()

    class MainThreadController {
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun post(action: () -> Unit) {
            handler.post(action)
        }
    }

    @JvmStatic
    fun getCurrentThreadName(): String = Thread.currentThread().name

    @JvmStatic
    fun getMainThreadController() = mainThreadController

    @JvmStatic
    fun currentTimeMillis() = System.currentTimeMillis()

    /** A fresh seed for each random source. */
    @JvmStatic
    fun seed() = System.nanoTime()

    @JvmStatic
    fun randomSeed() = seed()
}
