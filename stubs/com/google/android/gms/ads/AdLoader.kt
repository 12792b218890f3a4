// Stand-in for Google Mobile Ads' AdLoader and AdRequest (play-services-ads cannot be used here).
// The ad service is not rebuilt: loadAd hands the listener one plain stand-in ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?) {
    /**
     * Posts one empty ad without fetching, while the real loader requests one from Google's ad
     * service and can fail.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { listener?.onNativeAdLoaded(NativeAd()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(listener)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
