// Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
// It reaches no ad network: loads answer at once with success, and showing an ad shows nothing.
package com.startapp.android.publish.adsCommon

import android.content.Context

object StartAppSDK {
    fun init(context: Context, appId: String, returnAds: Boolean) {}

    fun setUserConsent(context: Context, consentType: String, timestamp: Long, enabled: Boolean) {}
}
