/*
 * Tests each query of NetworkTypeSourceCompat against Robolectric's shadow connectivity and Wi-Fi
 * managers. Two helpers replace the active NetworkInfo and the current WifiInfo, and tests change
 * them between assertions, so the order of steps decides what the source reads on its next query.
 */
package unified.vpn.sdk

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NetworkTypeSourceCompatTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val source = NetworkTypeSourceCompat(app, ManagerProvider(app), ConnectionObserverFactory())

    private fun activeNetwork(type: Int, subtype: Int = 0, state: NetworkInfo.State = NetworkInfo.State.CONNECTED) {
        // Any state other than CONNECTED gets CONNECTING detail, which is all the tests need for a
        // network still coming up.
        val detailed = if (state == NetworkInfo.State.CONNECTED) NetworkInfo.DetailedState.CONNECTED
        else NetworkInfo.DetailedState.CONNECTING
        shadowOf(connectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state)
        )
    }

    /**
     * networkId lets a test point the connection at a network registered with addNetwork; the
     * default 0 suits tests that ignore security.
     */
    private fun wifiConnection(supplicantState: SupplicantState, networkId: Int = 0) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"Home\"")
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(info).setSupplicantState(supplicantState)
        shadowOf(info).setNetworkId(networkId)
        shadowOf(info).setRssi(-55)
        shadowOf(wifiManager).setConnectionInfo(info)
    }

    @Test
    fun networkStatusFollowsActiveNetworkAndSupplicant() {
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        wifiConnection(SupplicantState.COMPLETED)
        // Security stays UNKNOWN while fine location is not granted, as the security test also
        // shows.
        assertEquals(
            NetworkStatus(NetworkStatus.GenericNetworkType.WIFI, "Home", "aa:bb:cc:dd:ee:ff", NetworkStatus.Security.UNKNOWN),
            source.getNetworkStatus()
        )

        // With the supplicant disconnected and mobile active, SSID and BSSID come back as empty
        // strings.
        wifiConnection(SupplicantState.DISCONNECTED)
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        assertEquals(
            NetworkStatus(NetworkStatus.GenericNetworkType.MOBILE, "", "", NetworkStatus.Security.UNKNOWN),
            source.getNetworkStatus()
        )
        // Ethernet maps to LAN, and a missing active network maps to NONE.
        activeNetwork(ConnectivityManager.TYPE_ETHERNET)
        assertEquals(NetworkStatus.GenericNetworkType.LAN, source.getGenericNetworkType(null))
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals(NetworkStatus.GenericNetworkType.NONE, source.getGenericNetworkType(null))
    }

    @Test
    fun detailedTypeNamesCellularSubtypeAndIgnoresConnecting() {
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals(NetworkStatus.NetworkType.WiFi, source.getDetailedNetworkType())
        // The cellular subtype, not just TYPE_MOBILE, picks the detailed type.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals(NetworkStatus.NetworkType.LTE, source.getDetailedNetworkType())
        activeNetwork(ConnectivityManager.TYPE_WIFI, state = NetworkInfo.State.CONNECTING)
        // A connecting network gives NO_CONNECTION for the detailed type, yet the generic type
        // below still reads WIFI.
        assertEquals(NetworkStatus.NetworkType.NO_CONNECTION, source.getDetailedNetworkType())
        assertEquals(NetworkStatus.GenericNetworkType.WIFI, source.getGenericNetworkType(null))
    }

    @Test
    fun securityComesFromConfiguredNetworkWithFineLocation() {
        // KeyMgmt NONE marks an open configuration and WPA_PSK a secured one; addNetwork returns
        // the ids the connection then points at.
        val open = WifiConfiguration().apply { allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) }
        val secure = WifiConfiguration().apply { allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) }
        val openId = wifiManager.addNetwork(open)
        val secureId = wifiManager.addNetwork(secure)
        activeNetwork(ConnectivityManager.TYPE_WIFI)

        wifiConnection(SupplicantState.COMPLETED, openId)
        // Without fine location the result is UNKNOWN even for a configured open network.
        assertEquals(NetworkStatus.Security.UNKNOWN, source.getNetworkSecurity())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(NetworkStatus.Security.OPEN, source.getNetworkSecurity())
        wifiConnection(SupplicantState.COMPLETED, secureId)
        assertEquals(NetworkStatus.Security.SECURE, source.getNetworkSecurity())
    }

    @Test
    fun signalLevelOnlyOnWifi() {
        wifiConnection(SupplicantState.COMPLETED)
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals(4, source.getWifiSignalLevel())
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        // With mobile active the level is 0, though the Wi-Fi connection is unchanged.
        assertEquals(0, source.getWifiSignalLevel())
    }

    @Test
    fun networkTypeRawGivesActiveTransport() {
        // Uses the active network Robolectric provides by default; the assertion fails the test if
        // there is none.
        val network = connectivityManager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        assertEquals(NetworkCapabilities.TRANSPORT_WIFI, source.getNetworkTypeRaw(null))

        // With the default network inactive the source reports -1.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        assertEquals(-1, source.getNetworkTypeRaw(null))
    }

    @Test
    fun vpnFromBroadcastExtraElseActiveTypeName() {
        // With a networkType extra present, the extra alone decides: 17 counts as VPN before any
        // active network is set.
        assertTrue(source.isVpn(Intent().putExtra("networkType", 17)))
        activeNetwork(ConnectivityManager.TYPE_VPN)
        // The shadow NetworkInfo's type name is set by reflection to VPN, the name isVpn falls
        // back to.
        ReflectionHelpers.setField(connectivityManager.activeNetworkInfo, "mTypeName", "VPN")
        // The extra still wins over the active type name: a Wi-Fi extra gives false while the
        // active network reads VPN.
        assertFalse(source.isVpn(Intent().putExtra("networkType", ConnectivityManager.TYPE_WIFI)))
        assertTrue(source.isVpn(null))
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        assertFalse(source.isVpn(null))
    }
}
