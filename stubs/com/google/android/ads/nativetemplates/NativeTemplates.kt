// Stand-in for Google's native ad templates (never published as a package): the view shows the style's background.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }

        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setStyles(styles: NativeTemplateStyle) {
        // Only the main background is applied; the library's setStyles also styles text, fonts and
        // buttons.
        background = styles.mainBackgroundColor
    }

    /** The ad is blank: only the style's background shows. */
    fun setNativeAd(ad: UnifiedNativeAd) {}
}
