/*
 * Holds one snapshot of the device's network: a coarse type, the Wi-Fi SSID and BSSID, and Wi-Fi
 * security, plus an enum for the detailed radio type. Instances act as value objects. equals and
 * hashCode both use all four fields, so two snapshots with the same type and Wi-Fi details are
 * equal and hash alike, and toString prints those same fields.
 */
package unified.vpn.sdk

import android.net.ConnectivityManager
import androidx.annotation.VisibleForTesting

class NetworkStatus @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE) constructor(
    val genericNetworkType: GenericNetworkType,
    val ssid: String,
    val bssid: String,
    val security: Security
) {

    /**
     * Each constant carries the int code that NetworkTypeObserver hands to its callback through
     * code(). MOBILE and WIFI reuse ConnectivityManager's legacy type constants, NONE is -1 and
     * LAN is the literal 2.
     */
    enum class GenericNetworkType(private val code: Int) {
        NONE(-1), MOBILE(ConnectivityManager.TYPE_MOBILE), WIFI(ConnectivityManager.TYPE_WIFI), LAN(
            2
        );

        fun code() = code
    }

    enum class Security {
        UNKNOWN,
        OPEN,
        SECURE
    }

    enum class NetworkType {
        WiFi,
        XRTT,
        CDMA,
        EDGE,
        EVDO_0,
        EVDO_A,
        GPRS,
        GSM,
        HSDPA,
        HSPA,
        HSUPA,
        UMTS,
        EHRPD,
        EVDO_B,
        HSPAP,
        IDEN,
        IWLAN,
        LTE,
        TD_SCDMA,
        UNKNOWN,
        NO_CONNECTION
    }

    override fun toString(): String {
        val sb = StringBuilder("NetworkStatus{")
        sb.append("type=").append(genericNetworkType)
        sb.append(", ssid='").append(ssid).append('\'')
        sb.append(", bssid='").append(bssid).append('\'')
        sb.append(", security=").append(security)
        sb.append('}')
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as NetworkStatus
        return genericNetworkType == that.genericNetworkType && ssid == that.ssid && bssid == that.bssid && security == that.security
    }

    override fun hashCode(): Int {
        var result = genericNetworkType.hashCode()
        result = 31 * result + ssid.hashCode()
        result = 31 * result + bssid.hashCode()
        result = 31 * result + security.hashCode()
        return result
    }
}
