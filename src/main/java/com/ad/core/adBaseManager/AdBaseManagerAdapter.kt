package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.Tracking
import com.ad.core.macro.VASTErrorCode

/**
 * An interface that can implement custom tracking events to extend functionality of [AdBaseManager].
 */
interface AdBaseManagerAdapter {

    /** urls to load with each [Tracking.EventType] */
    fun urlsForTracking(event: Tracking.EventType, adBaseManager: AdBaseManager, adData: AdData): List<String> {
        // Every hook defaults to an empty list, so an implementation overrides only the events it
        // wants to add URLs for.
        return listOf()
    }
    /** urls to load on error with specific [VASTErrorCode] */
    fun urlsForError(errorCode: VASTErrorCode, adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return listOf()
    }
    /** urls to load on impression */
    fun urlsForImpression(adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return listOf()
    }
    /** url string to load on no ad */
    fun urlsForNoAd(adBaseManager: AdBaseManager, noAdUrlString: String): List<String> {
        // Unlike the other hooks, this one receives no AdData, only the no-ad URL string.
        return listOf()
    }
}
