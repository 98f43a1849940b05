package unified.vpn.sdk

import android.content.Context
import android.os.Build
import java.util.concurrent.ScheduledExecutorService

class NetworkTypeSourceFactory(
    val context: Context, private val managerProvider: ManagerProvider, val connectionObserverFactory: ConnectionObserverFactory
) {

    companion object {
        /**
         * Shared by every factory instance. The first create call fixes the context, managers and
         * executor, and later calls return that same source whatever they pass. The lock is this
         * shared companion, so factory instances on different threads build only one source.
         */
        private var networkTypeSource: NetworkTypeSource? = null
    }

    fun create(scheduledExecutorService: ScheduledExecutorService): NetworkTypeSource? {
        synchronized(Companion) {
            if (networkTypeSource == null) {
                // API 29 and above get NetworkTypeSourceQ; older releases use the compat
                // implementation.
                networkTypeSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkTypeSourceQ(
                        context, managerProvider, scheduledExecutorService, connectionObserverFactory
                    )
                } else NetworkTypeSourceCompat(
                    context, managerProvider, connectionObserverFactory
                )
            }
            return networkTypeSource
        }
    }
}
