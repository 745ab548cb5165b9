/*
 * Holds the companion state shared by all slots: the current ad, its manager, options, the idle
 * flag and weak references to the registered models. setCurrentAd writes the ad into every live
 * model and notifies each listener with updated set to true. clearRunnable runs on the main-thread
 * handler, so a delayed clear of the ad happens on the main thread. addModel and removeModel first
 * drop references whose models have been collected.
 */
package com.obleno.obfuscated.companion

import android.os.Handler
import android.os.Looper
import com.ad.core.companion.AdCompanionOptions
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import java.lang.ref.WeakReference

internal class CompanionState {

    var manager: AdManager2? = null
    var currentAd: AdData2? = null
        private set
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance, so removeCallbacks can cancel exactly this pending clear.
     */
    val clearRunnable: Runnable = object : Runnable {
        override fun run() {
            idle = true
            manager = null
            // clear the current ad and notify the registered models
            this@CompanionState.setCurrentAd(null)
        }
    }
    var options: AdCompanionOptions = AdCompanionOptions()

    val companionModels: MutableList<WeakReference<CompanionModel>> = mutableListOf()
    /**
     * When idle is false, an ad has started and its creative view has not been fired yet. Only
     * then does the model fire tracking.
     */
    var idle: Boolean = true

    fun pruneModels() {
        val iterator = companionModels.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) iterator.remove()
        }
    }

    /**
     * Sets the current companion ad and notifies all registered models that the
     * companion content has changed.
     */
    fun setCurrentAd(ad: AdData2?) {
        // Every live model is overwritten and told updated is true, even when the ad is unchanged.
        // A null ad pushes nulls to every slot.
        currentAd = ad
        for (ref in companionModels) {
            val model = ref.get() ?: continue
            val ca = currentAd
            // manager is read now, so callers must set it before calling this method.
            val mgr = manager
            model.adData = ca
            model.adId = ca?.companionResource
            model.resourceType = ca?.companionResourceType
            model.adManager = mgr

            val listener = model.listenerRef?.get()
            listener?.onUpdate(
                model.slotIndex,
                true,
                model.adId,
                model.resourceType,
                model.adData?.companionVast?.companionClickThrough,
                model.adData?.companionVast?.width,
                model.adData?.companionVast?.height
            )
        }
    }

    /**
     * Compares by equality, so adding the same model twice leaves one entry.
     */
    fun addModel(model: CompanionModel) {
        pruneModels()
        for (ref in companionModels) {
            if (ref.get() == model) return
        }
        companionModels.add(WeakReference(model))
    }

    /**
     * Stops at the first match, because addModel never stores duplicates.
     */
    fun removeModel(model: CompanionModel) {
        pruneModels()
        val iterator = companionModels.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == model) {
                iterator.remove()
                break
            }
        }
    }
}
