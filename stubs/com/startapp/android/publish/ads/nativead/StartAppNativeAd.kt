// Stand-in for the StartApp ad SDK (see StartAppSDK.kt): a load hands back as many plain ads as
// the preferences asked for, at once.
package com.startapp.android.publish.ads.nativead

import android.content.Context
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener

class StartAppNativeAd(context: Context?) : Ad() {
    val nativeAds = ArrayList<NativeAdDetails>()

    fun loadAd(preferences: NativeAdPreferences, listener: AdEventListener) {
        nativeAds.clear()
        for (i in 1..preferences.adsCount) {
            nativeAds.add(NativeAdDetails("Ad $i", "Sponsored", 4f))
        }
        listener.onReceiveAd(this)
    }
}
