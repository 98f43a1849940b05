/*
 * Answers NetworkTypeSource queries by polling Android's connectivity, Wi-Fi and network-interface
 * APIs on every call, caching nothing. getGenericNetworkType and getNetworkSecurity are read from
 * getNetworkStatus, which merges Wi-Fi connection details with the coarse type of the active
 * NetworkInfo. The other queries ask the platform directly. Managers from the ManagerProvider may
 * be null, and methods that use them then fall back to defaults such as NONE, UNKNOWN, 0 or empty
 * strings. observe wires this source into a NetworkTypeObserver.
 */
package unified.vpn.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

open class NetworkTypeSourceCompat(
    val context: Context,
    open val managerProvider: ManagerProvider,
    private val connectionObserverFactory: ConnectionObserverFactory
) :
    NetworkTypeSource {

    /**
     * Each call builds a new observer bound to this source; earlier observers are not tracked.
     */
    override fun observe(): NetworkTypeObserver {
        return NetworkTypeObserver(
            context,
            this,
            connectionObserverFactory
        )
    }

    override fun isNetworkIpV6Only(): Boolean {
        var hasIpV4 = false
        var hasIpV6 = false
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address.isLoopbackAddress || address.isLinkLocalAddress) {
                        continue
                    }
                    if (!hasIpV4 && address is Inet4Address) {
                        hasIpV4 = true
                    } else if (!hasIpV6 && address is Inet6Address) {
                        hasIpV6 = true
                    }
                }
            }
        } catch (throwable: Throwable) {
        }
        // A failure during enumeration ends the scan but keeps the flags found so far, so a
        // partial scan can still report IPv6-only.
        return hasIpV6 && !hasIpV4
    }

    /**
     * The intent is ignored, and a full snapshot, Wi-Fi lookups included, is taken just for the
     * coarse type.
     */
    override fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType {
        return getNetworkStatus().genericNetworkType
    }

    override fun getWifiSignalLevel(): Int {
        // calculateSignalLevel buckets the RSSI into levels 0 to 4. So 0 means either the weakest
        // signal, a non-Wi-Fi network or no Wi-Fi manager.
        if (getDetailedNetworkType() == NetworkStatus.NetworkType.WiFi) {
            val wifiManager = managerProvider.wifiManager
                ?: return 0
            val wifiInfo = wifiManager.connectionInfo
            return WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
        }
        return 0
    }

    override fun getNetworkSecurity(): NetworkStatus.Security {
        return getNetworkStatus().security
    }

    override fun getDetailedNetworkType(): NetworkStatus.NetworkType {
        // A missing manager gives UNKNOWN, while no active network or one not yet CONNECTED gives
        // NO_CONNECTION. Unlike getNetworkStatus, a connecting network does not count here.
        val connectivityManager = managerProvider.connectivityManager ?: return NetworkStatus.NetworkType.UNKNOWN
        val networkInfo = connectivityManager.activeNetworkInfo
        return if (networkInfo == null || networkInfo.state != NetworkInfo.State.CONNECTED) {
            NetworkStatus.NetworkType.NO_CONNECTION
        } else when (networkInfo.type) {
            // All five legacy mobile types are resolved by radio subtype; Ethernet and any other
            // type fall to UNKNOWN.
            ConnectivityManager.TYPE_MOBILE_SUPL,
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE_MMS -> getCellularType(networkInfo.subtype)
            ConnectivityManager.TYPE_WIFI -> NetworkStatus.NetworkType.WiFi
            else -> NetworkStatus.NetworkType.UNKNOWN
        }
    }

    /**
     * Maps each listed TelephonyManager subtype one-to-one onto NetworkType; any subtype not
     * listed gives UNKNOWN.
     */
    private fun getCellularType(subtype: Int): NetworkStatus.NetworkType {
        return when (subtype) {
            TelephonyManager.NETWORK_TYPE_1xRTT -> NetworkStatus.NetworkType.XRTT
            TelephonyManager.NETWORK_TYPE_CDMA -> NetworkStatus.NetworkType.CDMA
            TelephonyManager.NETWORK_TYPE_EDGE -> NetworkStatus.NetworkType.EDGE
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkStatus.NetworkType.EVDO_0
            TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkStatus.NetworkType.EVDO_A
            TelephonyManager.NETWORK_TYPE_GPRS -> NetworkStatus.NetworkType.GPRS
            TelephonyManager.NETWORK_TYPE_GSM -> NetworkStatus.NetworkType.GSM
            TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkStatus.NetworkType.HSDPA
            TelephonyManager.NETWORK_TYPE_HSPA -> NetworkStatus.NetworkType.HSPA
            TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkStatus.NetworkType.HSUPA
            TelephonyManager.NETWORK_TYPE_UMTS -> NetworkStatus.NetworkType.UMTS
            TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkStatus.NetworkType.EHRPD
            TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkStatus.NetworkType.EVDO_B
            TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkStatus.NetworkType.HSPAP
            TelephonyManager.NETWORK_TYPE_IDEN -> NetworkStatus.NetworkType.IDEN
            TelephonyManager.NETWORK_TYPE_LTE -> NetworkStatus.NetworkType.LTE
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkStatus.NetworkType.TD_SCDMA
            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkStatus.NetworkType.IWLAN
            else -> NetworkStatus.NetworkType.UNKNOWN
        }
    }

    /**
     * Returns a NetworkCapabilities TRANSPORT_* constant, not a GenericNetworkType code. It gives
     * -1 when there is no active network, when capabilities are missing or below API M. The intent
     * is ignored.
     */
    override fun getNetworkTypeRaw(intent: Intent?): Int {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var activeNetwork: Network? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNetwork = connectivityManager.activeNetwork
        }
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // Missing capabilities short-circuit to -1; otherwise the first transport found wins
            if (capabilities == null) {
                return NetworkStatus.GenericNetworkType.NONE.code()
            }
            val transports = intArrayOf(
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_VPN
            )
            // Array order sets priority. A network with both Wi-Fi and VPN transports returns the
            // Wi-Fi transport, so VPN comes back only when none of the first four transports is
            // present.
            for (transport in transports) {
                if (capabilities.hasTransport(transport)) {
                    return transport
                }
            }
        }
        return NetworkStatus.GenericNetworkType.NONE.code()
    }

    override fun isVpn(intent: Intent?): Boolean {
        val extras = intent?.extras
        if (extras != null) {
            val netType = extras.getInt("networkType", 0)
            // Extras take precedence: when present, only networkType TYPE_VPN counts as VPN, a
            // missing key reads as 0, and the NetworkInfo path is skipped.
            return netType == ConnectivityManager.TYPE_VPN
        }
        val networkInfo: NetworkInfo? = getNetworkInfo(intent)
        // A null NetworkInfo makes the nullable equals return false, and so does any type name
        // other than VPN, in any letter case.
        return networkInfo?.typeName.equals("VPN", ignoreCase = true)
    }

    /**
     * Uses the manager's active network first and reads the intent's networkInfo parcelable extra
     * only when that is unavailable.
     */
    private fun getNetworkInfo(intent: Intent?): NetworkInfo? {
        val connectivityManager = managerProvider.connectivityManager
        if (connectivityManager != null) {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                return networkInfo
            }
        }
        return intent?.getParcelableExtra("networkInfo")
    }

    /**
     * Strips every double quote and maps null to empty, so a quoted SSID "Home" becomes Home.
     */
    fun clearValue(value: String?): String {
        return value?.replace("\"", "") ?: ""
    }

    /**
     * Open so a subclass can replace the lookup. The result is UNKNOWN when there is no Wi-Fi
     * manager, when running below API M or when the lookup finds nothing.
     */
    open fun getSecurity(connectionInfo: WifiInfo): NetworkStatus.Security {
        val wifiManager = managerProvider.wifiManager
        return if (wifiManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSecurityForM(connectionInfo, wifiManager) ?: NetworkStatus.Security.UNKNOWN
        } else {
            NetworkStatus.Security.UNKNOWN
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun getSecurityForM(
        connectionInfo: WifiInfo,
        wifiManager: WifiManager
    ): NetworkStatus.Security? {
        // Without fine location permission the configured networks are never read, so security
        // stays UNKNOWN.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val configuredNetworks = wifiManager.configuredNetworks
            ?: return null
        for (wifiConfiguration in configuredNetworks) {
            // Matches the current connection by networkId. A matched configuration whose key
            // management allows NONE is OPEN; any other matched one is SECURE.
            if (connectionInfo.networkId == wifiConfiguration.networkId) {
                return if (wifiConfiguration.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE])
                    NetworkStatus.Security.OPEN else NetworkStatus.Security.SECURE
            }
        }
        return null
    }

    /**
     * Synchronized on this instance, so concurrent callers build snapshots one at a time, each
     * from fresh platform reads.
     */
    @Synchronized
    override fun getNetworkStatus(): NetworkStatus {
        var genericNetworkType = NetworkStatus.GenericNetworkType.NONE
        var ssid = ""
        var bssid = ""
        var security = NetworkStatus.Security.UNKNOWN
        val wifiManager = managerProvider.wifiManager
        val connectivityManager = managerProvider.connectivityManager
        if (wifiManager != null) {
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                // Wi-Fi details are filled only while the supplicant state maps to CONNECTED or
                // OBTAINING_IPADDR, whichever network is active. A snapshot can therefore carry an
                // SSID while its type is MOBILE.
                val detailedState = WifiInfo.getDetailedStateOf(connectionInfo.supplicantState)
                if ((detailedState === NetworkInfo.DetailedState.CONNECTED
                            || detailedState === NetworkInfo.DetailedState.OBTAINING_IPADDR)
                ) {
                    ssid = clearValue(connectionInfo.ssid)
                    bssid = clearValue(connectionInfo.bssid)
                    security = getSecurity(connectionInfo)
                }
            }
        }
        if (connectivityManager != null) {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                // The coarse type comes from the active network, connected or connecting. For
                // example, TYPE_ETHERNET gives LAN, while an unlisted type or no active network
                // leaves NONE.
                if (networkInfo.isConnectedOrConnecting) {
                    genericNetworkType = when (networkInfo.type) {
                        ConnectivityManager.TYPE_MOBILE_SUPL,
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_MOBILE_DUN,
                        ConnectivityManager.TYPE_MOBILE_HIPRI,
                        ConnectivityManager.TYPE_MOBILE_MMS -> NetworkStatus.GenericNetworkType.MOBILE

                        ConnectivityManager.TYPE_WIFI -> NetworkStatus.GenericNetworkType.WIFI
                        ConnectivityManager.TYPE_ETHERNET -> NetworkStatus.GenericNetworkType.LAN
                        else -> genericNetworkType
                    }
                }
            }
        }
        return NetworkStatus(genericNetworkType, ssid, bssid, security)
    }

}
