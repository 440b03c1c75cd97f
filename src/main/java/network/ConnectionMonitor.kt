package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import rs.lib.mp.event.Signal

/**
 * Android's connectivity state; onChange is dispatched on each connectivity broadcast.
 */
@Suppress("DEPRECATION")
class ConnectionMonitor(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val onChange = Signal<Any?>()

    val isConnected: Boolean
        get() = connectivity.activeNetworkInfo?.isConnected == true

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onChange.dispatch(null)
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        /** Set by the launcher before any ad owner is created. */
        lateinit var instance: ConnectionMonitor
    }
}
