/*
 * Prepares shared state once per process, before any activity is created: it builds the
 * preferences store behind Prefs and fills DatabaseManager.serversList from the bundled resource,
 * so activities find both ready.
 */
package org.strongswan.android.logic

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs
import com.zentetro.vpnsecurity.matrixvpn.firebase.DatabaseManager

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prefs holds its store in a lateinit field, so any Prefs call before this build throws.
        Prefs.Builder().setContext(this).build()
        DatabaseManager.loadServers(this)
    }

    companion object {
        // Google's published test ad units.
        const val INTERSTITIAL_ADMOB = "ca-app-pub-3940256099942544/1033173712"
        const val NATIVE_ADMOB = "ca-app-pub-3940256099942544/2247696110"
    }
}
