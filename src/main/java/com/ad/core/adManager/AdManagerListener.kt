/*
 * Callbacks from an AdManager: each ad event, and errors with the failing ad, which may be null.
 */
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent

interface AdManagerListener {
    fun onEventReceived(adManager: AdManager, event: AdEvent)
    fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error)
}
