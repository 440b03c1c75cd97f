/*
 * Counts ticks on the main looper. start cancels any pending tick and resets the count. Each tick
 * posts the next one before dispatching, so a listener that calls stop still cancels it. With
 * repeatCount 3, ticks 1 and 2 post again and tick 3 does not.
 */
package time

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Dispatches onTick on the main looper every delayMs, repeatCount times (0: until stopped).
 */
class Timer(private val delayMs: Long, private val repeatCount: Int) {
    val onTick = Signal<Event>()
    private val handler = Handler(Looper.getMainLooper())
    private var ticks = 0
    private val tick: Runnable = Runnable {
        ticks++
        if (repeatCount == 0 || ticks < repeatCount) handler.postDelayed(this.tick, delayMs)
        onTick.dispatch(Event("tick"))
    }

    fun start() {
        stop()
        ticks = 0
        handler.postDelayed(tick, delayMs)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
