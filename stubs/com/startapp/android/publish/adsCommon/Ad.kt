// Stand-in for the StartApp ad SDK (see StartAppSDK.kt): the base of every ad.
package com.startapp.android.publish.adsCommon

open class Ad
