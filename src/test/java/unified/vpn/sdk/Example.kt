/*
 * Runs the factory-built source end to end on Robolectric's emulated device. It fakes a connected
 * Wi-Fi active network and a Wi-Fi connection, prints the result of every query, then starts the
 * observer, switches the active network to mobile and broadcasts a connectivity change so that a
 * new type code is printed. One single-thread executor serves both the source and the observer.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The app's part, on Robolectric's emulated device: run it with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(connectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val wifiInfo = ShadowWifiInfo.newInstance()
        // Quoted, as WifiInfo reports named SSIDs; the compat test expects the source to hand the
        // name back without quotes.
        shadowOf(wifiInfo).setSSID("\"Cafe\"")
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01")
        // The compat test maps an RSSI of -55 to signal level 4.
        shadowOf(wifiInfo).setRssi(-55)
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifiManager).setConnectionInfo(wifiInfo)

        val executor = Executors.newSingleThreadScheduledExecutor()
        // create returns a nullable source, hence the assertion.
        val source = NetworkTypeSourceFactory(app, ManagerProvider(app), ConnectionObserverFactory())
            .create(executor)!!
        println("network status:    ${source.getNetworkStatus()}")
        println("detailed type:     ${source.getDetailedNetworkType()}")
        println("security:          ${source.getNetworkSecurity()}")
        println("wifi signal level: ${source.getWifiSignalLevel()}")
        println("raw network type:  ${source.getNetworkTypeRaw(null)}")
        println("vpn:               ${source.isVpn(null)}")

        val observer = source.observe()
        observer.start(executor) { println("network type code: $it") }
        shadowOf(connectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Robolectric holds the broadcast on the main looper; idling it delivers the broadcast to
        // the registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // shutdown still runs tasks already queued, and awaitTermination waits up to 5 s, so the
        // printed code appears before stop.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        observer.stop()
    }
}
