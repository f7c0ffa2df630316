// Stand-in for Google's ads SDK (not rebuilt here): ads load at once and are blank.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdRequest {
    class Builder {
        fun addKeyword(keyword: String) = this

        fun build() = AdRequest()
    }
}

class LoadAdError

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Succeeds at once, where the SDK requests an ad over the network and calls back later.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    /** Shows the blank ad, which uses it up, and closes it. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}

class AdLoader private constructor(private val onLoaded: (UnifiedNativeAd) -> Unit) {
    fun loadAd(request: AdRequest) = onLoaded(UnifiedNativeAd())

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: (UnifiedNativeAd) -> Unit = {}

        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit) = apply { onLoaded = listener }

        fun build() = AdLoader(onLoaded)
    }
}
