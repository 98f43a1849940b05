/*
 * Callback a ConnectionObserver runs on its executor for each connectivity broadcast.
 */
package unified.vpn.sdk

interface ConnectionListener {
    fun onNetworkChange(connectionInfo: ConnectionInfo)
}
