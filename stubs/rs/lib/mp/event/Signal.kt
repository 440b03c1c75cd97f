// Stand-in for the engine's signal (rs.lib): listeners called in order on dispatch.
package rs.lib.mp.event

class Signal<T> {
    private class Entry<T>(val listener: EventListener<in T>, val once: Boolean)

    private val entries = mutableListOf<Entry<T>>()

    fun add(listener: EventListener<in T>) {
        entries.add(Entry(listener, false))
    }

    fun addOnce(listener: EventListener<in T>) {
        entries.add(Entry(listener, true))
    }

    fun subscribe(block: (T) -> Unit) = add(EventListener { block(it) })

    fun listen(block: (T) -> Unit) = subscribe(block)

    fun remove(listener: EventListener<in T>) {
        entries.removeAll { it.listener === listener }
    }

    fun removeAll() = entries.clear()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T?) {
        for (entry in entries.toList()) {
            if (entry.once) entries.remove(entry)
            entry.listener.onEvent(value as T)
        }
    }
}
