/*
 * Wraps the inflated home_fragment_feature layout and holds a typed reference to each of its
 * views. The only way to build one is inflate, which inflates the layout detached, optionally adds
 * it to the parent, and hands the root to the private constructor. Every view is looked up once,
 * when the binding is built, so callers read fields instead of searching the view tree again.
 */
package com.zentetro.vpnsecurity.matrixvpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.ads.nativetemplates.TemplateView
import com.skyfishjy.library.RippleBackground
import com.zentetro.vpnsecurity.matrixvpn.R

/** The view binding of res/layout/home_fragment_feature.xml, written as Android's build would generate it. */
class HomeFragmentFeatureBinding private constructor(val root: LinearLayout) {
    /**
     * These initializers run in declaration order right after root is set, so a layout missing any
     * of these ids fails construction at once with a NullPointerException from find.
     */
    val serverFlag: ImageView = find(R.id.serverFlag)
    val serverCountry: TextView = find(R.id.serverCountry)
    val changeServer: TextView = find(R.id.changeServer)
    val ripple: RippleBackground = find(R.id.ripple)
    val connectButton: ImageView = find(R.id.connectButton)
    val autoConnect: LinearLayout = find(R.id.autoConnect)
    val autoConnection: TextView = find(R.id.autoConnection)
    val ikev2Connection: LinearLayout = find(R.id.ikev2Connection)
    val ikev2: TextView = find(R.id.ikev2)
    val tcpConnection: LinearLayout = find(R.id.tcpConnection)
    val openTcp: TextView = find(R.id.openTcp)
    val tccp: TextView = find(R.id.tccp)
    val udpConnection: LinearLayout = find(R.id.udpConnection)
    val openVpn: TextView = find(R.id.openVpn)
    val udp: TextView = find(R.id.udp)
    val nativeAdView: TemplateView = find(R.id.nativeAdView)

    private fun <T : View> find(id: Int): T = root.findViewById(id)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeFragmentFeatureBinding {
            // The inflater is always told not to attach, because attaching would make it return
            // the parent rather than the layout root, and the LinearLayout cast would fail; parent
            // still supplies the layout parameters.
            val root = inflater.inflate(R.layout.home_fragment_feature, parent, false) as LinearLayout
            // With a null parent, a request to attach does nothing and the view stays unattached.
            if (attachToParent) parent?.addView(root)
            return HomeFragmentFeatureBinding(root)
        }
    }
}
