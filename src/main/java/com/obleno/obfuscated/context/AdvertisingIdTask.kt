/*
 * Returns the advertising ID for the given context, or null when the lookup throws any Exception.
 */
package com.obleno.obfuscated.context

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdvertisingIdTask(private val context: Context) {
    suspend fun fetchId(): String? =
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            null
        }
}
