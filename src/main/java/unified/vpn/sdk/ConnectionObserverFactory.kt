/*
 * Builds a new ConnectionObserver around the given context and executor on every create call.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.ScheduledExecutorService

class ConnectionObserverFactory {
    fun create(context: Context, executor: ScheduledExecutorService): ConnectionObserver {
        return ConnectionObserver(context, executor)
    }
}
