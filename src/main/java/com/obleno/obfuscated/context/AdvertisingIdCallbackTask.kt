/*
 * Fetches advertising ID info for SdkContext's stored context and hands the id and limit-tracking
 * flag to the callback on the main dispatcher.
 */
package com.obleno.obfuscated.context

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdvertisingIdCallbackTask(
    private val callback: (String?, Boolean) -> Unit
) {
    suspend fun run() {
        val ctx = SdkContext.appContext
        val info = if (ctx != null) {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(ctx)
            } catch (e: Exception) {
                null
            }
        } else null

        withContext(Dispatchers.Main) {
            // If the context was unset or the lookup threw, the callback gets a null id and true
            // for limited tracking.
            callback(info?.id, info?.isLimitAdTrackingEnabled ?: true)
        }
    }
}
