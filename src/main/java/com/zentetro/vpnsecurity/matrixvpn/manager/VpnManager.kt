/*
 * Drives a tunnel through VpnTunnel and reports each step to one listener as an integer state.
 * connect reports connecting, then connected or disconnected depending on whether the tunnel
 * opened, all before it returns, since open runs on the caller's thread; disconnect closes the
 * tunnel and reports disconnected.
 */
package com.zentetro.vpnsecurity.matrixvpn.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server
import java.security.cert.X509Certificate
import org.strongswan.android.logic.VpnTunnel

class VpnManager(
    private val activity: Activity,
    private var onVpnStateChange: OnVpnStateChange,
    private val certificates: List<X509Certificate>
) {
    /** 0 means disconnected, 2 connecting and 1 connected. */
    interface OnVpnStateChange {
        fun onStateChange(state: Int)
    }

    /**
     * Redirects all later state reports to the new listener.
     */
    fun setOnVpnStateChange(onVpnStateChange: OnVpnStateChange) {
        this.onVpnStateChange = onVpnStateChange
    }

    /** The consent intent to start, or null when consent is already given. */
    fun prepareVpn(): Intent? = VpnService.prepare(activity)

    fun connect(server: Server, context: Context) {
        // Reported before open, so listeners see connecting even when the tunnel fails at once.
        onVpnStateChange.onStateChange(2)
        val up = VpnTunnel.open(server.ipAddress, server.protocol, certificates)
        // A failed open therefore reports 2 and then 0.
        onVpnStateChange.onStateChange(if (up) 1 else 0)
    }

    fun disconnect() {
        VpnTunnel.close()
        // Reported even when no tunnel was open.
        onVpnStateChange.onStateChange(0)
    }
}
