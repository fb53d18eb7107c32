// Stand-in for the StartApp ad SDK (see StartAppSDK.kt): full-screen ads. A load succeeds at once;
// showing an ad shows nothing.
package com.startapp.android.publish.adsCommon

import android.content.Context
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener

class StartAppAd(context: Context) : Ad() {
    enum class AdMode { REWARDED_VIDEO }

    fun loadAd(mode: AdMode, listener: AdEventListener) {
        listener.onReceiveAd(this)
    }

    fun showAd(): Boolean = false

    companion object {
        fun disableSplash() {}

        fun showAd(context: Context): Boolean = false
    }
}
