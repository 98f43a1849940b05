/*
 * Checks NetworkTypeSourceFactory. It builds NetworkTypeSourceQ on the default emulated SDK and
 * plain NetworkTypeSourceCompat with SDK_INT forced to 28, and it hands every factory instance the
 * same cached source. It also checks that the Q source takes security from the scan result with
 * the connected BSSID.
 */
package unified.vpn.sdk

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NetworkTypeSourceFactoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val executor = Executors.newSingleThreadScheduledExecutor()

    private fun factory() = NetworkTypeSourceFactory(app, ManagerProvider(app), ConnectionObserverFactory())

    @After
    fun resetFactory() {
        // Without this reset a later test would get the source cached by an earlier one, such as a
        // Q source where Compat is expected.
        ReflectionHelpers.setStaticField(NetworkTypeSourceFactory::class.java, "networkTypeSource", null)
        executor.shutdown()
    }

    @Test
    fun createsQFromApi29AndKeepsOneSource() {
        val source = factory().create(executor)
        assertTrue(source is NetworkTypeSourceQ)
        // A second factory instance returns the same object, so the cache is shared across
        // instances.
        assertSame(source, factory().create(executor))
    }

    @Test
    fun createsCompatBeforeApi29() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // Compares exact classes because NetworkTypeSourceQ extends Compat and would pass an is
        // check.
        assertEquals(NetworkTypeSourceCompat::class.java, factory().create(executor)!!.javaClass)
    }

    @Test
    fun qSecurityComesFromScanResultWithConnectedBssid() {
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifiManager).setConnectionInfo(info)
        // getSecurity on the Q source returns UNKNOWN without fine location, so the permission is
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val source = factory().create(executor)!!

        fun scan(bssid: String, capabilities: String) {
            val result = ScanResult().apply { BSSID = bssid; this.capabilities = capabilities }
            shadowOf(wifiManager).setScanResults(listOf(result))
        }
        scan("aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]")
        assertEquals(NetworkStatus.Security.SECURE, source.getNetworkSecurity())
        scan("aa:bb:cc:dd:ee:ff", "[ESS]")
        assertEquals(NetworkStatus.Security.OPEN, source.getNetworkSecurity())
        // Secure capabilities count for nothing when the BSSID differs from the connection's,
        // which gives UNKNOWN.
        scan("11:22:33:44:55:66", "[WPA2-PSK-CCMP][ESS]")
        assertEquals(NetworkStatus.Security.UNKNOWN, source.getNetworkSecurity())
    }
}
