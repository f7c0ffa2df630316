package com.zentetro.vpnsecurity.matrixvpn.util.vpn.server

import java.io.Serializable

/** A VPN server; protocol is a ServerManager.Protocol name and flag a drawable id. */
data class Server(
    val ipAddress: String,
    var latency: Long,
    val country: String,
    val protocol: String,
    val flag: Int
) : Serializable
