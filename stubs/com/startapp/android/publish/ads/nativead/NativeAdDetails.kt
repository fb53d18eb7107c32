// Stand-in for the StartApp ad SDK (see StartAppSDK.kt): one plain native ad, without an image.
package com.startapp.android.publish.ads.nativead

import android.view.View

class NativeAdDetails(val title: String, val description: String, val rating: Float) {
    val imageUrl: String? = null

    fun registerViewForInteraction(view: View) {}
}
