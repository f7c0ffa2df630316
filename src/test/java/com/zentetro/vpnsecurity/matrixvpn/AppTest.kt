/*
 * Runs the app under Robolectric and checks the home screen through its views: which protocol
 * labels are blue, the connect button's tag, icon and ripple, and the extras of the intents it
 * starts. Helpers at the top read that state from any activity; each test drives clicks, consent
 * results, menu items or saved preferences and compares the outcome. DatabaseManager.serversList
 * is read directly to know which server should be chosen, so the tests depend on the bundled
 * list's order and contents.
 */
package com.zentetro.vpnsecurity.matrixvpn

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.InterstitialAd
import com.pixplicity.easyprefs.library.Prefs
import com.skyfishjy.library.RippleBackground
import com.zentetro.vpnsecurity.matrixvpn.firebase.DatabaseManager
import com.zentetro.vpnsecurity.matrixvpn.fragment.HomeFragment
import com.zentetro.vpnsecurity.matrixvpn.manager.ServerManager
import com.zentetro.vpnsecurity.matrixvpn.manager.ServerManager.Protocol
import com.zentetro.vpnsecurity.matrixvpn.ui.ChangeServerActivity
import com.zentetro.vpnsecurity.matrixvpn.ui.LocationActivity
import com.zentetro.vpnsecurity.matrixvpn.ui.MainActivity
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Each protocol's label views, in the order lit reports them, so an entry compares directly
     * with lit; OVPNTCP lit gives openTcp then tccp.
     */
    private val labels = mapOf(
        Protocol.ALL to listOf(R.id.autoConnection),
        Protocol.IKEV2 to listOf(R.id.ikev2),
        Protocol.OVPNTCP to listOf(R.id.openTcp, R.id.tccp),
        Protocol.OVPNUDP to listOf(R.id.openVpn, R.id.udp)
    )

    /** Starts the app with VPN consent already given. */
    private fun launch(): ActivityController<MainActivity> {
        // prepare returning null means consent is already given; the shadow keeps this statically,
        // so every launch resets it after a test changed it.
        ShadowVpnService.setPrepareResult(null)
        // setup drives create, start, resume and visible, so the fragment is attached and laid
        // out.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun start() = launch().get()

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)!!

    private fun Activity.click(id: Int) = view<View>(id).performClick()

    /**
     * A label counts as lit when its text color is colorBlue; flattening keeps the map's order.
     */
    private fun Activity.lit() = labels.values.flatten().filter {
        view<TextView>(it).currentTextColor == getColor(R.color.colorBlue)
    }

    private fun Activity.tag() = view<View>(R.id.connectButton).tag

    private fun Activity.icon() = shadowOf(view<ImageView>(R.id.connectButton).drawable).createdFromResId

    private fun Activity.rippling() = view<RippleBackground>(R.id.ripple).isRippleAnimationRunning

    /** Opens the server list and returns the intent, which carries the chosen server and protocol. */
    private fun Activity.changeServer(): Intent {
        click(R.id.changeServer)
        // nextStartedActivity removes the intent from the shadow's queue, so each call needs a
        // fresh click.
        return shadowOf(this).nextStartedActivity
    }

    /**
     * The fragment's current server is read from the extra it puts in the change-server intent.
     */
    private fun Activity.chosenServer() = changeServer().getSerializableExtra("server") as Server

    private fun assertConnected(activity: Activity, connected: Boolean) {
        // Connected means tag "disconnect", the connected icon and a running ripple; disconnected
        // means the opposite of all three.
        assertEquals(if (connected) "disconnect" else "connect", activity.tag())
        assertEquals(if (connected) R.drawable.connected_icon else R.drawable.disconnected_icon, activity.icon())
        assertEquals(connected, activity.rippling())
    }

    /** The home screen shows the server's country and flag. */
    private fun assertShows(activity: Activity, server: Server) {
        assertEquals(server.country, activity.view<TextView>(R.id.serverCountry).text.toString())
        assertEquals(server.flag, shadowOf(activity.view<ImageView>(R.id.serverFlag).drawable).createdFromResId)
    }

    @Test
    fun startsOnHomeScreenWithAutoServer() {
        val activity = start()
        val server = activity.chosenServer()
        assertShows(activity, server)
        assertEquals(listOf(R.id.autoConnection), activity.lit())
        // The native ad view's background is the app_background color applied through its style.
        assertEquals(
            activity.getColor(R.color.app_background),
            (activity.view<View>(R.id.nativeAdView).background as ColorDrawable).color
        )
        assertConnected(activity, false)

        // Offline no server is picked, and the screen still starts and saves on destroy.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = launch()
        assertNull(offline.get().view<ImageView>(R.id.serverFlag).drawable)
        // Pausing, stopping and destroying checks that saving copes with no server.
        offline.pause().stop().destroy()
    }

    @Test
    fun protocolButtonsLightTheirLabelsAndPickTheirServer() {
        val activity = start()
        // autoConnect goes last, so the screen ends on ALL as it began.
        val buttons = mapOf(
            R.id.ikev2Connection to Protocol.IKEV2, R.id.tcpConnection to Protocol.OVPNTCP,
            R.id.udpConnection to Protocol.OVPNUDP, R.id.autoConnect to Protocol.ALL
        )
        for ((button, protocol) in buttons) {
            activity.click(button)
            assertEquals(labels[protocol], activity.lit())
            val intent = activity.changeServer()
            // The intent carries the protocol just chosen, so the list it opens is filtered by it.
            assertEquals(protocol.name, intent.getStringExtra("protocol"))
            val server = intent.getSerializableExtra("server") as Server
            assertTrue(protocol == Protocol.ALL || server.protocol == protocol.name)
        }
    }

    @Test
    fun latencyIsMeasuredInBackgroundAndAutoTakesTheLowest() {
        val activity = start()
        // Measurement runs on a background thread started with the screen, so the test polls every
        // 20 ms for up to 10 s until no server keeps Long.MAX_VALUE.
        val deadline = System.currentTimeMillis() + 10_000
        while (DatabaseManager.serversList.any { it.latency == Long.MAX_VALUE } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue(DatabaseManager.serversList.none { it.latency == Long.MAX_VALUE })
        activity.click(R.id.autoConnect)
        // Latencies are compared rather than servers because two servers can tie.
        assertEquals(DatabaseManager.serversList.minOf { it.latency }, activity.chosenServer().latency)
    }

    @Test
    fun getServerTakesTheLowestLatencyOfItsProtocol() {
        // No activity starts here, so nothing measures the list and servers past the first four
        // keep Long.MAX_VALUE.
        val servers = DatabaseManager.serversList
        // With 30, 10, 20 and 5: ALL takes index 3 with 5, IKEV2 expects index 1 with 10 and
        // OVPNTCP index 2 with 20, so the bundled list must place those protocols there.
        listOf(30L, 10L, 20L, 5L).forEachIndexed { i, latency -> servers[i].latency = latency }
        assertEquals(servers[1], ServerManager.getServer(Protocol.IKEV2))
        assertEquals(servers[2], ServerManager.getServer(Protocol.OVPNTCP))
        assertEquals(servers[3], ServerManager.getServer(Protocol.ALL))
    }

    @Test
    fun connectWithConsentGiven() {
        val activity = start()
        // The interstitial is private to HomeFragment, so reflection reads it from the first
        // attached fragment.
        val interstitial = HomeFragment::class.java.getDeclaredField("interstitialAd")
            .apply { isAccessible = true }.get(activity.supportFragmentManager.fragments[0]) as InterstitialAd
        assertTrue(interstitial.isLoaded)
        activity.click(R.id.connectButton)
        assertConnected(activity, true)
        // A connect stores a positive timestamp under vpnConnectionTimestamp.
        assertTrue(Prefs.getLong("vpnConnectionTimestamp", 0L) > 0L)
        // Showing the interstitial uses it up, turning isLoaded false.
        assertFalse("the interstitial is shown", interstitial.isLoaded)
    }

    @Test
    fun consentIsAskedAndOnlyAGrantConnects() {
        val activity = start()
        // A non-null result makes prepare hand back a consent intent, which the connect click
        // starts for a result.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        activity.click(R.id.connectButton)
        val refused = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertConnected(activity, false)

        activity.click(R.id.connectButton)
        val granted = shadowOf(activity).nextStartedActivityForResult
        // Cleared before the grant arrives, so any later prepare call reports consent given.
        ShadowVpnService.setPrepareResult(null)
        // The result reaches the fragment through MainActivity and ActivityManager under the
        // shared request code.
        shadowOf(activity).receiveResult(granted.intent, Activity.RESULT_OK, null)
        assertConnected(activity, true)
    }

    @Test
    fun disconnect() {
        val activity = start()
        activity.click(R.id.connectButton)
        activity.click(R.id.connectButton)
        assertConnected(activity, false)
    }

    @Test
    fun connectionIsSavedAndRestoredWhileTheVpnIsUp() {
        val controller = launch()
        controller.get().click(R.id.ikev2Connection)
        controller.get().click(R.id.connectButton)
        // Destroying while connected is when the connection is saved.
        controller.pause().stop().destroy()

        // Without a VPN transport on the active network, the saved connection is not restored.
        assertConnected(start(), false)

        vpnUp()
        val restored = start()
        assertConnected(restored, true)
        // The restored screen also relights the saved protocol's labels.
        assertEquals(labels[Protocol.IKEV2], restored.lit())
    }

    /**
     * Adds a VPN transport to the active network, which restore treats as the VPN being up.
     */
    private fun vpnUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun restoreShowsTheConnectedServer() {
        // Its country differs from the first server's, so a screen showing the first server fails
        // assertShows.
        val saved = DatabaseManager.serversList.last { it.country != DatabaseManager.serversList[0].country }
        // These keys hold what a saved connection records: button tag, server IP, country and
        // flag.
        Prefs.putString("connectionTag", "disconnect")
        Prefs.putString("serverIp", saved.ipAddress)
        Prefs.putString("serverCountry", saved.country)
        Prefs.putInt("selectedServerFlag", saved.flag)
        vpnUp()
        val restored = start()
        assertShows(restored, saved)
        assertEquals(listOf(saved.ipAddress, "VPN connected", saved.flag), location(restored.openLocation()))
    }

    @Test
    fun changeServerShowsAndConnectsThePickedServer() {
        val activity = start()
        val current = activity.chosenServer()
        val servers = DatabaseManager.serversList
        val currentIndex = servers.indexOfFirst { it.ipAddress == current.ipAddress }
        // A different country makes the change visible in serverCountry.
        val picked = servers.first { it.country != current.country }

        val list = pickServer(activity, currentIndex, servers.indexOf(picked))
        // Every server is listed because the protocol is still ALL.
        assertEquals(servers.size, list.count)
        assertShows(activity, picked)
        // Picking a server also selects its protocol; valueOf needs the protocol string to be an
        // enum name.
        assertEquals(labels[Protocol.valueOf(picked.protocol)], activity.lit())
        // A pick made while disconnected connects straight away.
        assertConnected(activity, true)

        // While connected, a pick disconnects and connects again a second later.
        pickServer(activity, servers.indexOf(picked), currentIndex)
        assertConnected(activity, false)
        // Advancing the main looper two seconds runs the reconnect scheduled a second after the
        // pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertConnected(activity, true)
    }

    private fun pickServer(activity: Activity, checked: Int, position: Int): ListView {
        // The fragment's own intent is replayed, so the screen gets its extras and the listener
        // instance stored.
        val screen = Robolectric.buildActivity(ChangeServerActivity::class.java, activity.changeServer()).setup().get()
        // setContentView made the ListView the content frame's only child.
        val list = screen.view<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The current server must be the checked row.
        assertEquals(checked, list.checkedItemPosition)
        // The click runs the static listener, which reaches the home fragment.
        list.performItemClick(null, position, 0)
        assertTrue(screen.isFinishing)
        return list
    }

    @Test
    fun locationItemShowsTheServerAndVpnState() {
        val activity = start()
        val server = activity.chosenServer()
        activity.click(R.id.connectButton)
        assertEquals(listOf(server.ipAddress, "VPN connected", server.flag), location(activity.openLocation()))
        activity.click(R.id.connectButton)
        assertEquals(listOf(server.ipAddress, "VPN disconnected", server.flag), location(activity.openLocation()))
        // With no extras every field is empty: two blank texts and no flag.
        assertEquals(listOf("", "", null), location(Intent(activity, LocationActivity::class.java)))
    }

    private fun Activity.openLocation(): Intent {
        // The click travels through MainActivity and ActivityManager to the fragment's callback,
        // which starts LocationActivity.
        shadowOf(this).clickMenuItem(MainActivity.LOCATION_ITEM)
        return shadowOf(this).nextStartedActivity
    }

    /** The location screen's IP address, VPN state and flag drawable. */
    private fun location(intent: Intent): List<Any?> {
        val screen = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        val layout = screen.view<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val flag = (layout.getChildAt(1) as ImageView).drawable
        return listOf(0, 2).map { (layout.getChildAt(it) as TextView).text.toString() } +
            flag?.let { shadowOf(it).createdFromResId }
    }
}
