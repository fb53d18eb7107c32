// Stand-in for the StartApp ad SDK (see StartAppSDK.kt): what a native ad load asks for.
package com.startapp.android.publish.ads.nativead

class NativeAdPreferences {
    internal var adsCount = 1

    fun setAdsNumber(number: Int): NativeAdPreferences {
        adsCount = number
        return this
    }

    fun setAutoBitmapDownload(download: Boolean): NativeAdPreferences = this

    fun setPrimaryImageSize(size: Int): NativeAdPreferences = this
}
