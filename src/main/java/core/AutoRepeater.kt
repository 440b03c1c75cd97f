/*
 * Runs its action on the main looper every delayMs while it is active, and each run posts the next
 * one. setActive toggles this. Callbacks are removed before each post, so at most one run is
 * pending at a time.
 */
package core

import android.os.Handler
import android.os.Looper

/**
 * While active, calls its action after each delay; counter counts the calls.
 */
class AutoRepeater(private val delayMs: Long = 10_000, private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable {
        counter++
        action()
        schedule()
    }
    var counter = 0
        private set
    private var active = false

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        if (active) handler.postDelayed(tick, delayMs)
    }
}
