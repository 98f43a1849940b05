/*
 * Reports the coarse network type code to a callback, once at start and again on each connection
 * change. start stores the callback, asks the factory for a connection observer on the given
 * executor, pushes the current code and then subscribes itself as the listener; stop cancels that
 * subscription. The change payload is ignored: each change re-reads the type from the source, and
 * exceptions thrown by the callback are swallowed.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.ScheduledExecutorService

class NetworkTypeObserver(
    private val context: Context,
    private val networkTypeSource: NetworkTypeSource,
    private val connectionObserverFactory: ConnectionObserverFactory
) : ConnectionListener {

    private var subscription: ConnectionSubscription? = null
    private var callback: Consumer<Int>? = null

    /**
     * Enables monitoring of network types and setting a callback for changes.
     */
    fun start(executor: ScheduledExecutorService, callback: Consumer<Int>?) {
        this.callback = callback
        val connectionObserver = connectionObserverFactory.create(context, executor)
        try {
            callback?.accept(networkTypeSource.getGenericNetworkType(null).code())
        } catch (ignore: Exception) {
        }
        subscription = connectionObserver.start(
            "NetworkTypeObserver", this
        )
    }

    /**
     * Disables monitoring of network types.
     */
    fun stop() {
        subscription?.cancel()
    }

    override fun onNetworkChange(connectionInfo: ConnectionInfo) {
        val networkType = networkTypeSource.getGenericNetworkType(null)
        try {
            callback?.accept(networkType.code())
        } catch (ignore: Exception) {
        }
    }

}
