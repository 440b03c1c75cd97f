// Stand-in for the analytics service: logs each event instead of sending it.
package analytics

import core.Logger

class Analytics {
    fun logEvent(name: String, params: Map<String, String>) {
        Logger.log("analytics: $name $params")
    }

    companion object {
        val instance = Analytics()
    }
}
