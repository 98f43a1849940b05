/*
 * On API 29 and later, extends NetworkTypeSourceCompat and replaces only the Wi-Fi security check,
 * which reads the system's latest scan results instead of configured networks. Every other query
 * comes from the parent, built with the same context, manager provider and observer factory.
 */
package unified.vpn.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.ScheduledExecutorService

@RequiresApi(api = Build.VERSION_CODES.Q)
class NetworkTypeSourceQ(
    context: Context,
    managerProvider: ManagerProvider,
    private val scheduledExecutorService: ScheduledExecutorService,
    connectionObserverFactory: ConnectionObserverFactory
) : NetworkTypeSourceCompat(context, managerProvider, connectionObserverFactory) {

    /**
     * Configured networks are hidden from API 29 on, so the scan result with the connection's
     * BSSID tells the security. UNKNOWN without a WifiManager, fine location or a matching result.
     */
    override fun getSecurity(connectionInfo: WifiInfo): NetworkStatus.Security {
        val wifiManager = managerProvider.wifiManager ?: return NetworkStatus.Security.UNKNOWN
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return NetworkStatus.Security.UNKNOWN
        }
        // Matches by BSSID, so a connection whose access point is missing from the last scan
        // yields UNKNOWN.
        val scanResult = wifiManager.scanResults?.firstOrNull { it.BSSID == connectionInfo.bssid }
            ?: return NetworkStatus.Security.UNKNOWN
        val capabilities = scanResult.capabilities ?: ""
        // A substring check on the capability string: "[WPA2-PSK-CCMP][ESS]" contains PSK and is
        // SECURE, while "[ESS]" matches none and is OPEN, as is a null string.
        return if (listOf("WEP", "PSK", "EAP", "SAE").any { capabilities.contains(it) })
            NetworkStatus.Security.SECURE else NetworkStatus.Security.OPEN
    }
}
