/*
 * Shows a single-choice list built from ServerManager.getServers for the protocol passed in the
 * intent, with the passed server checked. Callers start it through instance, which parks the
 * listener in a static field because a listener cannot travel in an intent. Tapping a row hands
 * that Server to the listener and finishes the screen.
 */
package com.zentetro.vpnsecurity.matrixvpn.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zentetro.vpnsecurity.matrixvpn.manager.ServerManager
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server

/** Lists the servers of one protocol; the one tapped goes to the listener. */
class ChangeServerActivity : Activity() {
    interface OnServerLocationChange {
        fun onChange(server: Server)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required; without them the cast or the !! throws and the screen fails to
        // open.
        val current = intent.getSerializableExtra("server") as Server
        val servers = ServerManager.getServers(intent.getStringExtra("protocol")!!)
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Each row reads as the country, two spaces and the latency in ms; an unmeasured server
        // shows Long.MAX_VALUE.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
            servers.map { "${it.country}  ${it.latency} ms" })
        // Matched by IP address because the extra is a deserialized copy whose latency may differ,
        // which would defeat data-class equality; no match gives index -1.
        list.setItemChecked(servers.indexOfFirst { it.ipAddress == current.ipAddress }, true)
        // position indexes servers directly, since the adapter rows were built from that list in
        // the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            listener?.onChange(servers[position])
            finish()
        }
        setContentView(list)
    }

    companion object {
        /**
         * Kept until the next instance call replaces it, and shared by every open
         * ChangeServerActivity.
         */
        private var listener: OnServerLocationChange? = null

        fun instance(activity: Activity, server: Server, protocol: String, listener: OnServerLocationChange) {
            this.listener = listener
            activity.startActivity(
                Intent(activity, ChangeServerActivity::class.java)
                    .putExtra("server", server)
                    .putExtra("protocol", protocol)
            )
        }
    }
}
