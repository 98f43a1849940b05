/*
 * Turns connectivity broadcasts into ConnectionListener calls on a supplied executor. Each start
 * registers its own receiver and returns a ConnectionSubscription whose cancel unregisters exactly
 * that receiver, so each start needs its own cancel.
 */
package unified.vpn.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.ScheduledExecutorService

class ConnectionObserver(
    private val context: Context,
    private val executor: ScheduledExecutorService
) {

    /**
     * Calls the listener on the executor for every connectivity broadcast until the subscription
     * is cancelled.
     */
    fun start(tag: String, listener: ConnectionListener): ConnectionSubscription {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // onReceive runs on the main thread, so the listener runs on the executor instead
                // and gets an empty ConnectionInfo, with nothing taken from the intent.
                executor.execute { listener.onNetworkChange(ConnectionInfo()) }
            }
        }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        return ConnectionSubscription { context.unregisterReceiver(receiver) }
    }
}
