package com.quavilix.whatstatusdownloader.ui.home

/**
 * Implemented by HomeActivity; the fragments call it after a view, save, share or delete so that
 * the activity can pace its ads.
 */
interface HomeListener {
    fun onShowAd()
}
