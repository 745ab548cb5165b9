/*
 * AdBaseManager callbacks: each event, and errors with an optional ad.
 */
package com.ad.core.adBaseManager

interface AdBaseManagerListener {
    fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent)
    fun onEventErrorReceived(adBaseManager: AdBaseManager, ad: AdData?, error: Error)
}
