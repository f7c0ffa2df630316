/*
 * Builds a vertical layout in code with three children, in order: an IP text, a flag image and a
 * VPN state text. Each comes straight from an intent extra, so the starter decides everything
 * shown; tests read the children back by index.
 */
package com.zentetro.vpnsecurity.matrixvpn.ui

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Shows the server's IP address, its flag and whether the VPN is connected; missing extras show empty. */
class LocationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = intent.getStringExtra("ipAddress") ?: "" })
        layout.addView(ImageView(this).apply {
            (intent.getSerializableExtra("serverFlagId") as Int?)?.let { setImageResource(it) }
        })
        layout.addView(TextView(this).apply {
            // Only a Boolean extra picks a message; an absent key or another type leaves the text
            // empty.
            text = when (intent.extras?.get("isVpnConnected")) {
                true -> "VPN connected"
                false -> "VPN disconnected"
                else -> ""
            }
        })
        setContentView(layout)
    }
}
