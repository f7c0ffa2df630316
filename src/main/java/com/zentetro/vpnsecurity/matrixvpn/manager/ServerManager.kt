/*
 * Answers server questions over DatabaseManager.serversList: filtering by protocol name, choosing
 * the lowest-latency server, and writing measured latencies back into the shared Server objects.
 * Because setLatency changes those objects in place, every later getServer call and every list
 * holding them sees the new values. It also loads the CA certificates bundled as a raw resource.
 */
package com.zentetro.vpnsecurity.matrixvpn.manager

import android.content.Context
import com.zentetro.vpnsecurity.matrixvpn.R
import com.zentetro.vpnsecurity.matrixvpn.firebase.DatabaseManager
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server
import java.net.InetAddress
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object ServerManager {
    /**
     * Names are matched as strings against Server.protocol, and ALL matches every server.
     */
    enum class Protocol { ALL, IKEV2, OVPNTCP, OVPNUDP }

    /** The servers of the protocol named, all of them for ALL. */
    fun getServers(protocol: String): List<Server> =
        DatabaseManager.serversList.filter { protocol == Protocol.ALL.name || it.protocol == protocol }

    /**
     * Null for a protocol with no servers; equal latencies go to the earliest in list order, so
     * before measurement, with all at Long.MAX_VALUE, the first matching server wins. With
     * latencies 30 and 10 on two IKEV2 servers, the second is returned.
     */
    fun getServer(protocol: Protocol): Server? = getServers(protocol.name).minByOrNull { it.latency }

    /**
     * Runs serially on the calling thread, blocking for the name lookup plus up to 1000 ms per
     * server; the elapsed time is stored whether or not the host answered, so an unreachable
     * server gets about 1000. A name that fails to resolve throws and stops the loop, leaving
     * later servers unmeasured.
     */
    fun setLatency() {
        for (server in DatabaseManager.serversList) {
            val start = System.currentTimeMillis()
            InetAddress.getByName(server.ipAddress).isReachable(1000)
            server.latency = System.currentTimeMillis() - start
        }
    }

    /**
     * Every certificate in the raw ca resource is parsed and returned in file order, and use
     * closes the stream.
     */
    fun getCertificates(context: Context): List<X509Certificate> =
        context.resources.openRawResource(R.raw.ca).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificates(input).map { it as X509Certificate }
        }
}
