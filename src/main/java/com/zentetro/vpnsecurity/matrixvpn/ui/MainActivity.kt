/*
 * Hosts HomeFragment and passes its lifecycle, activity results and the Location menu item to the
 * ActivityManager singleton, which routes them to callbacks the fragment registered. The activity
 * holds no VPN or server state of its own.
 */
package com.zentetro.vpnsecurity.matrixvpn.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import com.zentetro.vpnsecurity.matrixvpn.fragment.HomeFragment
import com.zentetro.vpnsecurity.matrixvpn.manager.ActivityManager

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity before the fragment is added, so ActivityManager.startActivity
        // has an activity to launch from.
        ActivityManager.getInstance().onCreate(this)
        // On recreation the fragment manager restores the existing HomeFragment, so adding another
        // would stack two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Always shown in the action bar; its id is what onOptionsItemSelected matches.
        menu.add(Menu.NONE, LOCATION_ITEM, Menu.NONE, "Location").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != LOCATION_ITEM) return super.onOptionsItemSelected(item)
        // Whatever callback was registered through startLocationActivity decides what opens.
        ActivityManager.getInstance().onLocationClick()
        return true
    }

    @Deprecated("Results reach the fragment through ActivityManager.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first so fragments get their own dispatch; ActivityManager then passes on
        // only results carrying its request code.
        ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Forwarded before super.onDestroy, while the activity is still intact.
        ActivityManager.getInstance().onDestroy()
        super.onDestroy()
    }

    companion object {
        const val LOCATION_ITEM = 1
    }
}
