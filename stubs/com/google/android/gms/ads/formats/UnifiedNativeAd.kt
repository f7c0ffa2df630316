// Stand-in for Google's ads SDK: a blank native ad.
package com.google.android.gms.ads.formats

/**
 * Unlike the SDK's abstract class, this can be constructed directly.
 */
class UnifiedNativeAd
