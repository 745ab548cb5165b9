/*
 * Contract between a companion model and its owner: the owner drives the model through initialize,
 * register, data checks and tracking calls, and the model reports back through the nested
 * Listener, keyed by companion id.
 */
package com.ad.core.companion.internal

import com.ad.core.companion.CompanionResourceType

internal interface AdCompanionModelInterface {

    interface Listener {

        fun onInitializationFinished(companionId: Int)

        /**
         * Every descriptive field is nullable, so an implementation can report shouldUpdate
         * without any companion data.
         */
        fun onUpdate(
            companionId: Int,
            shouldUpdate: Boolean,
            companionResource: String?,
            companionResourceType: CompanionResourceType?,
            companionClickThrough: String?,
            companionWidth: Int?,
            companionHeight: Int?
        )
    }

    fun setListener(listener: Listener?)

    fun initialize()

    fun register()

    fun unregister()

    fun cleanup()

    fun onContentFailedToLoad(errorCode: Int?, errorDescription: String?)

    fun checkForNewData()

    fun fireCreatedViewTrackingUrls()

    fun fireCompanionClickTrackingUrls()

}
