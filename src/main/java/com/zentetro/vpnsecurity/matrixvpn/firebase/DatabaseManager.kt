/*
 * Parses the JSON array in the raw servers resource into Server objects and keeps them in
 * serversList, which the rest of the app reads; until loadServers runs, the list is empty.
 */
package com.zentetro.vpnsecurity.matrixvpn.firebase

import android.content.Context
import com.zentetro.vpnsecurity.matrixvpn.R
import com.zentetro.vpnsecurity.matrixvpn.util.vpn.server.Server
import org.json.JSONArray

object DatabaseManager {
    var serversList: List<Server> = emptyList()
        private set

    /** Reads the bundled server list; a server's latency stays at Long.MAX_VALUE until it is measured. */
    fun loadServers(context: Context) {
        // The whole resource is read into one string and use closes the reader; malformed JSON or
        // a missing key throws and leaves the previous list in place.
        val json = JSONArray(context.resources.openRawResource(R.raw.servers).bufferedReader().use { it.readText() })
        // The list is replaced, not appended to, and keeps the file's order, which decides ties in
        // ServerManager.getServer.
        serversList = (0 until json.length()).map {
            val entry = json.getJSONObject(it)
            // getIdentifier yields 0 when no drawable has the given name, so such a server carries
            // flag 0.
            Server(
                entry.getString("ipAddress"),
                Long.MAX_VALUE,
                entry.getString("country"),
                entry.getString("protocol"),
                context.resources.getIdentifier(entry.getString("flag"), "drawable", context.packageName)
            )
        }
    }
}
