/*
 * Abstracts reads of the current network: coarse and detailed type, raw transport, Wi-Fi security
 * and signal, VPN and IPv6-only checks, and a full snapshot.
 */
package unified.vpn.sdk

import android.content.Intent

interface NetworkTypeSource {
    fun observe(): NetworkTypeObserver
    fun getNetworkTypeRaw(intent: Intent?): Int
    fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType
    fun getDetailedNetworkType(): NetworkStatus.NetworkType
    fun getNetworkSecurity(): NetworkStatus.Security
    fun getWifiSignalLevel(): Int
    fun isVpn(intent: Intent?): Boolean
    fun isNetworkIpV6Only(): Boolean
    fun getNetworkStatus(): NetworkStatus
}
