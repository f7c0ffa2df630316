// Stand-in for strongSwan's charon daemon and the VPN server, neither of which is on this machine:
// the tunnel comes up when the address resolves, a protocol is named and the CA certificates are valid.
package org.strongswan.android.logic

import java.net.InetAddress
import java.security.cert.X509Certificate

object VpnTunnel {
    fun open(address: String, protocol: String, certificates: List<X509Certificate>): Boolean =
        protocol.isNotEmpty() && certificates.isNotEmpty() && runCatching {
            certificates.forEach { it.checkValidity() }
            InetAddress.getByName(address)
        }.isSuccess

    /** No tunnel is held open here, so there is nothing to tear down. */
    fun close() {}
}
