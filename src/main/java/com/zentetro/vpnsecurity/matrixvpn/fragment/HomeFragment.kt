/*
 * Drives the main VPN screen: it picks a server by protocol, connects or disconnects through
 * VpnManager, and mirrors the VPN state on the connect button, ripple animation, flag and protocol
 * labels. The connect button's tag, "connect" or "disconnect", is the state that every click path
 * reads. It is restored from Prefs when the view is created and saved there, with the current
 * server, when ActivityManager reports onDestroy. Protocol buttons and the server picker both set
 * the shared server field, which connectVpn later hands to VpnManager. VpnManager reports back
 * through onStateChange, the server picker through onChange, and ActivityManager calls the
 * no-argument onClick to open the location screen.
 */
package com.zentetro.vpnsecurity.matrixvpn.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zentetro.vpnsecurity.matrixvpn.R
import com.zentetro.vpnsecurity.matrixvpn.databinding.HomeFragmentFeatureBinding
import com.zentetro.vpnsecurity.matrixvpn.firebase.DatabaseManager
import com.zentetro.vpnsecurity.matrixvpn.manager.ActivityManager
import com.zentetro.vpnsecurity.matrixvpn.manager.ServerManager
import com.zentetro.vpnsecurity.matrixvpn.manager.VpnManager
import com.zentetro.vpnsecurity.matrixvpn.ui.ChangeServerActivity
import com.zentetro.vpnsecurity.matrixvpn.ui.LocationActivity
import com.zentetro.vpnsecurity.matrixvpn.util.Logger
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.pixplicity.easyprefs.library.Prefs
import java.io.Serializable
import org.jetbrains.anko.doAsync
import org.strongswan.android.logic.MainApplication

class HomeFragment : Fragment(), View.OnClickListener,
    VpnManager.OnVpnStateChange, ChangeServerActivity.OnServerLocationChange, ActivityManager.OnLocationActivityCallback {
    /**
     * Set to this fragment once the view exists and handed to ChangeServerActivity, so a picked
     * server comes back through onChange.
     */
    private var onServerLocationChange: ChangeServerActivity.OnServerLocationChange? = null
    private lateinit var binding: HomeFragmentFeatureBinding
    /**
     * Server that the connect button will use. It is set by the protocol buttons, by onChange, or
     * rebuilt from Prefs when a connection survived; while it is null, connect and change-server
     * do nothing.
     */
    private var server: Server? = null
    /**
     * True after VpnManager reports the connected state or a previous connection is restored; it
     * is passed on to the location screen.
     */
    private var vpnConnected = false
    private lateinit var vpnManager: VpnManager
    private var serverIp = ""
    private var serverLatency: Long? = 0L
    private var serverCountry = ""
    private var serverProtocol = ""

    /**
     * Protocol of the last protocol button pressed, sent to ChangeServerActivity; onChange leaves
     * it unchanged.
     */
    private var selectedProtocol: ServerManager.Protocol = ServerManager.Protocol.ALL
    private var vpnState = 1
    private lateinit var interstitialAd: InterstitialAd

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = HomeFragmentFeatureBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onServerLocationChange = this
        setupClickListeners()

        // The fragment is passed to the manager and also registered as its state listener, so
        // state codes arrive in onStateChange.
        vpnManager = VpnManager(
            requireActivity(),
            this,
            ServerManager.getCertificates(requireContext())
        )
        vpnManager.setOnVpnStateChange(this)
        // The simulated auto click only picks an ALL-protocol server and highlights its label; it
        // does not connect. When offline or before the server list has loaded it is skipped, and
        // server stays null.
        if (isOnline() && DatabaseManager.serversList.isNotEmpty()) {
            binding.autoConnect.performClick()
        }

        // Latency is measured off the main thread, and this method does not wait for the results.
        doAsync {
            ServerManager.setLatency()
        }

        // Copies the auto-picked server into the display fields; when server is null, toString on
        // the null result stores the text "null".
        serverIp = server?.ipAddress.toString()
        serverLatency = server?.latency
        serverCountry = server?.country.toString()
        serverProtocol = server?.protocol.toString()

        binding.serverCountry.text = serverCountry
        server?.flag?.let { binding.serverFlag.setImageResource(it) }

        // Restores the tag saved by the onDestroy callback. This must come before
        // checkPreviousVpnConnection, which reads the tag.
        binding.connectButton.tag = Prefs.getString("connectionTag", "connect")

        // A saved "disconnect" tag is dropped when no VPN transport is seen, so a tunnel that
        // ended while the screen was gone shows as disconnected.
        if (!isVpnActive(requireContext())) {
            binding.connectButton.tag = "connect"
        }

        checkPreviousVpnConnection()
        ActivityManager.getInstance().currentState(object : ActivityManager.ActivityStateCallback {
            override fun onCreate() {
            }

            // Saves the tag and current server under the keys that checkPreviousVpnConnection
            // reads back; with no server, latency falls back to 0 and the flag to the US flag.
            override fun onDestroy() {
                Prefs.putString("connectionTag", binding.connectButton.tag.toString())
                Prefs.putString("serverIp", this@HomeFragment.server?.ipAddress)
                Prefs.putLong("serverLatency", this@HomeFragment.server?.latency ?: 0L)
                Prefs.putString("serverCountry", this@HomeFragment.server?.country)
                Prefs.putInt("selectedServerFlag", this@HomeFragment.server?.flag ?: R.drawable.flag_usa)
                Prefs.putString("selectedProtocol", this@HomeFragment.server?.protocol)
            }

        })

        // Registers this fragment as the location callback, which is how the no-argument onClick
        // gets invoked.
        ActivityManager.getInstance().startLocationActivity(this)

        // Setting up interstitial
        interstitialAd = InterstitialAd(requireContext())
        // The loaded interstitial is only shown later, from onStateChange, when the connected
        // state arrives.
        interstitialAd.adUnitId = MainApplication.INTERSTITIAL_ADMOB
        interstitialAd.loadAd(AdRequest.Builder().addKeyword("insurance").build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Logger.d(TAG, "Interstitial Ad loaded")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Logger.d(TAG, "Ad failed to load, error : $error")
            }

            override fun onAdClosed() {
            }
        }

        // When the native ad arrives it is styled with the app background colour and bound into
        // nativeAdView.
        AdLoader.Builder(requireContext(), MainApplication.NATIVE_ADMOB)
            .forUnifiedNativeAd { unifiedNativeAd ->
                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(
                        ColorDrawable(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.app_background
                            )
                        )
                    )
                    .build()
                binding.nativeAdView.setStyles(styles)
                binding.nativeAdView.setNativeAd(unifiedNativeAd)
            }
            .build().loadAd(AdRequest.Builder().addKeyword("loans").build())
    }

    /**
     * All six buttons share the one onClick dispatcher, which tells them apart by view id.
     */
    private fun setupClickListeners() {
        binding.connectButton.setOnClickListener(this)
        binding.changeServer.setOnClickListener(this)
        binding.tcpConnection.setOnClickListener(this)
        binding.udpConnection.setOnClickListener(this)
        binding.autoConnect.setOnClickListener(this)
        binding.ikev2Connection.setOnClickListener(this)
    }

    /**
     * Chooses the UI from the connect button tag. Any tag other than "connect" counts as a live
     * connection: the server is rebuilt from Prefs, with "US", 0 ms and the US flag as defaults,
     * and its protocol label is highlighted.
     */
    private fun checkPreviousVpnConnection() {
        if (binding.connectButton.tag == "connect") {
            disconnectedUI()
        } else {
            connectedUI()
            serverIp = Prefs.getString("serverIp", "")
            serverCountry = Prefs.getString("serverCountry", "US")
            binding.serverCountry.text = serverCountry
            serverLatency = Prefs.getLong("serverLatency", 0L)
            val serverFlag = Prefs.getInt("selectedServerFlag", R.drawable.flag_usa)
            binding.serverFlag.setImageResource(serverFlag)
            serverProtocol = Prefs.getString("selectedProtocol", ServerManager.Protocol.ALL.name)
            // The connected server replaces the auto-picked one, so it is what is shown and saved.
            server = Server(serverIp, serverLatency!!, serverCountry, serverProtocol, serverFlag)
            vpnConnected = true
            // Maps the stored protocol name back to the enum, with unknown names falling to ALL;
            // for example, "OVPNUDP" highlights the udp and openVpn labels.
            activeServerProtocol(
                if (serverProtocol == ServerManager.Protocol.IKEV2.name) ServerManager.Protocol.IKEV2
                else if (serverProtocol == ServerManager.Protocol.OVPNTCP.name) ServerManager.Protocol.OVPNTCP
                else if (serverProtocol == ServerManager.Protocol.OVPNUDP.name) ServerManager.Protocol.OVPNUDP
                else ServerManager.Protocol.ALL
            )
        }
    }

    /**
     * Reports whether a VPN transport is present. Below Lollipop it cannot check and answers true;
     * from Marshmallow on it checks only the active network.
     */
    private fun isVpnActive(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Null capabilities, for example when there is no active network, throw on the !! and
            // are caught, which gives false.
            return try {
                networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } catch (e: Exception) {
                false
            }
        }
        // On API 21 and 22 every network is checked, and the first one with VPN transport returns
        // true.
        val networks = connectivityManager.allNetworks
        for (network in networks) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }
        return false
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            binding.changeServer.id -> {
                // Without a chosen server the picker is not opened.
                if (server != null) {
                    ChangeServerActivity.instance(
                        requireActivity(), server!!,
                        selectedProtocol.name, onServerLocationChange!!
                    )
                }

            }
            binding.connectButton.id -> {
                Logger.i(TAG, "ConnectButtonClciked:::: ${binding.connectButton.tag}")
                // A "connect" tag starts a connection; any other tag disconnects.
                if (binding.connectButton.tag == "connect") {
                    // prepareVpn returns an intent when the user's VPN consent is still needed,
                    // and null when consent is already given.
                    val intent: Intent? = vpnManager.prepareVpn()
                    Logger.i(TAG, "-----------------------------------------------1")
                    if (intent != null) {
                        Logger.i(TAG, "-----------------------------------------------2")
                        ActivityManager.getInstance().startActivity(
                            intent,
                            object : ActivityManager.ActivityCallback {
                                override fun onActivityResult(
                                    requestCode: Int,
                                    resultCode: Int,
                                    data: Intent?
                                ) {
                                    Logger.i(
                                        TAG,
                                        "-----------------------------------------------3"
                                    )
                                    // Consent is checked again with prepareVpn rather than from
                                    // resultCode; if the user refused, nothing connects and the
                                    // tag stays "connect".
                                    if (vpnManager.prepareVpn() == null) {
                                        connectVpn()
                                    }
                                }

                            })
                    } else {
                        connectVpn()
                    }
                } else
                    disconnectVpn()
            }
            // activeServerProtocol highlights the label and returns its argument, so getServer
            // receives the same protocol; for example, ALL highlights autoConnection and asks for
            // any server.
            binding.autoConnect.id -> {
                selectedProtocol = ServerManager.Protocol.ALL
                server = ServerManager.getServer(activeServerProtocol(selectedProtocol))
            }
            binding.ikev2Connection.id -> {
                selectedProtocol = ServerManager.Protocol.IKEV2
                server = ServerManager.getServer(activeServerProtocol(selectedProtocol))
            }
            binding.tcpConnection.id -> {
                selectedProtocol = ServerManager.Protocol.OVPNTCP
                server = ServerManager.getServer(activeServerProtocol(selectedProtocol))
            }
            binding.udpConnection.id -> {
                selectedProtocol = ServerManager.Protocol.OVPNUDP
                server = ServerManager.getServer(activeServerProtocol(selectedProtocol))
            }
        }
    }

    /**
     * State codes from VpnManager are 0 disconnected, 2 connecting and 1 connected; any other
     * value is ignored.
     */
    override fun onStateChange(state: Int) {
        when (state) {
            0 -> {
                vpnConnected = false
                disconnectedUI()
            }
            2 -> connectingUI()
            1 -> {
                vpnConnected = true
                connectedUI()
                vpnState = 1
                // The interstitial is shown only if it finished loading; otherwise the connection
                // proceeds without it.
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                }
            }
        }

    }

    /**
     * Receives the server picked in ChangeServerActivity, shows it, and connects to it by clicking
     * the connect button in code.
     */
    override fun onChange(server: Server) {
        Logger.d(TAG, "Server Clicked : $server")
        this@HomeFragment.server = server
        binding.serverCountry.text = server.country
        binding.serverFlag.setImageResource(server.flag!!)
        activeServerProtocol(
            if (server.protocol == ServerManager.Protocol.IKEV2.name) ServerManager.Protocol.IKEV2
            else if (server.protocol == ServerManager.Protocol.OVPNTCP.name) ServerManager.Protocol.OVPNTCP
            else if (server.protocol == ServerManager.Protocol.OVPNUDP.name) ServerManager.Protocol.OVPNUDP
            else ServerManager.Protocol.ALL
        )
        // When disconnected, a single click connects straight to the new server.
        if (binding.connectButton.tag.toString() == "connect") {
            binding.connectButton.performClick()
        } else {
            // When connected, the first click disconnects and sets the tag to "connect".
            binding.connectButton.performClick()
            // A one-second timer fires onFinish once; that second click finds the tag "connect"
            // and connects to the new server.
            object : CountDownTimer(1000, 1000) {
                override fun onFinish() {
                    binding.connectButton.performClick()
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }.start()
        }
    }

    /**
     * Returns false when there is no active network or it is not connected.
     */
    private fun isOnline(): Boolean {
        val connectivityManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Does nothing while server is null. Otherwise it sets the tag to "disconnect" so that the
     * next click disconnects, then starts the tunnel.
     */
    private fun connectVpn() {
        Logger.i(TAG, server.toString())
        if (server != null) {
            binding.connectButton.tag = "disconnect"
            vpnManager.connect(server!!, requireContext())
            // Records the connection start time in Prefs.
            Prefs.putLong("vpnConnectionTimestamp", System.currentTimeMillis())
            binding.connectButton.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.connected_icon
                )
            )
        }
    }

    /**
     * Sets the tag back to "connect" before disconnecting; the ripple is stopped later, when state
     * 0 arrives through onStateChange.
     */
    private fun disconnectVpn() {
        binding.connectButton.tag = "connect"
        vpnManager.disconnect()
        binding.connectButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.disconnected_icon
            )
        )
    }

    /**
     * Starts the ripple and shows the connected icon; used for state 1 and for a restored
     * connection.
     */
    private fun connectedUI() {
        binding.ripple.startRippleAnimation()
        binding.connectButton.visibility = View.VISIBLE
        binding.connectButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.connected_icon
            )
        )
    }

    /**
     * Connecting only starts the ripple and leaves the icon unchanged.
     */
    private fun connectingUI() {
        binding.ripple.startRippleAnimation()
    }

    /**
     * Stops the ripple and shows the disconnected icon.
     */
    private fun disconnectedUI() {
        binding.ripple.stopRippleAnimation()
        binding.connectButton.visibility = View.VISIBLE
        binding.connectButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.disconnected_icon
            )
        )
    }

    /**
     * Resets all six protocol labels to white, then colours blue only those for the given protocol
     * and returns that same protocol. OVPNTCP colours openTcp and tccp, OVPNUDP colours udp and
     * openVpn, and ALL colours autoConnection.
     */
    private fun activeServerProtocol(protocol: ServerManager.Protocol): ServerManager.Protocol {
        binding.ikev2.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        binding.openTcp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        binding.tccp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        binding.udp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        binding.openVpn.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        binding.autoConnection.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorWhite
            )
        )
        when (protocol) {
            ServerManager.Protocol.IKEV2 -> {
                binding.ikev2.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlue))
                return ServerManager.Protocol.IKEV2
            }

            ServerManager.Protocol.OVPNTCP -> {
                binding.openTcp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlue))
                binding.tccp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlue))
                return ServerManager.Protocol.OVPNTCP
            }

            ServerManager.Protocol.OVPNUDP -> {
                binding.udp.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlue))
                binding.openVpn.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlue))
                return ServerManager.Protocol.OVPNUDP
            }

            else -> {
                binding.autoConnection.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorBlue
                    )
                )
                return ServerManager.Protocol.ALL
            }
        }
    }

    companion object {
        private const val TAG = "HomeFragment"
    }

    /**
     * Invoked through the location callback registered in onViewCreated; it opens LocationActivity
     * with the server's address, flag and connection state.
     */
    override fun onClick() {
        Logger.i(TAG, server.toString())
        val intent = Intent(requireContext(), LocationActivity::class.java)
        intent.putExtra("ipAddress", server?.ipAddress)
        // The Int flag id is passed as a Serializable extra, and it is null when no server is set.
        intent.putExtra("serverFlagId", server?.flag as Serializable?)
        intent.putExtra("isVpnConnected", vpnConnected)
        // NEW_TASK is set because the activity is started from a Context rather than through the
        // fragment.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        requireContext().startActivity(intent)
    }
}
