// Stand-in for Google Mobile Ads' NativeAd and NativeAdOptions (play-services-ads cannot be used
// here): a loaded ad with no content.
package com.google.android.gms.ads.nativead

class NativeAd {
    /**
     * Empty here; the real one releases the ad.
     */
    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
