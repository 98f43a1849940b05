/*
 * Checks the observer a source returns: start reports the current network type code, each
 * connectivity broadcast reports a fresh one, and nothing arrives after stop. Codes come in on the
 * executor thread, so a LinkedBlockingQueue passes them to the test thread and poll bounds every
 * wait. The expected 1 and 0 are the values of ConnectivityManager.TYPE_WIFI and TYPE_MOBILE.
 */
package unified.vpn.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkTypeObserverTest {

    @After
    fun resetFactory() {
        // The factory caches its source in this static field; clearing it keeps a source bound to
        // this test's application and executor out of the next test.
        ReflectionHelpers.setStaticField(NetworkTypeSourceFactory::class.java, "networkTypeSource", null)
    }

    private fun activeNetwork(connectivityManager: ConnectivityManager, type: Int) {
        shadowOf(connectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
    }

    @Test
    fun reportsCurrentTypeThenEachChangeUntilStopped() {
        val app: Application = RuntimeEnvironment.getApplication()
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val executor = Executors.newSingleThreadScheduledExecutor()
        val source = NetworkTypeSourceFactory(app, ManagerProvider(app), ConnectionObserverFactory())
            .create(executor)!!
        val codes = LinkedBlockingQueue<Int>()
        activeNetwork(connectivityManager, ConnectivityManager.TYPE_WIFI)
        val observer = source.observe()

        observer.start(executor) { codes.add(it) }
        // Arrives without any broadcast; poll returns null after 5 s if nothing came, which fails
        // the assertion.
        assertEquals(1, codes.poll(5, TimeUnit.SECONDS))

        activeNetwork(connectivityManager, ConnectivityManager.TYPE_MOBILE)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Broadcasts wait on Robolectric's main looper until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, codes.poll(5, TimeUnit.SECONDS))

        observer.stop()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // A shorter wait is enough here, since only the absence of a code is checked.
        assertNull(codes.poll(500, TimeUnit.MILLISECONDS))
        executor.shutdown()
    }
}
