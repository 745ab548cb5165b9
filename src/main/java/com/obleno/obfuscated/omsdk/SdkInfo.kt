/*
 * Builds the OMSDK partner once, on first access. Its version is read by reflection from the first
 * of two BuildConfig classes whose VERSION_NAME field is readable, and "NA" is used when neither
 * can be read.
 */
package com.obleno.obfuscated.omsdk

import com.iab.omid.library.obleno.adsession.Partner

object SdkInfo {
    val partner: Partner

    private val version: String = (try {
        Class.forName("com.ad.core.BuildConfig").getDeclaredField("VERSION_NAME").get(null) as? String
    } catch (e: Exception) {
        null
    } ?: try {
        Class.forName("com.obleno.sdk.BuildConfig").getDeclaredField("VERSION_NAME").get(null) as? String
    } catch (e: Exception) {
        null
    } ?: "NA")
    init{
        partner = Partner.createPartner("examplepartner", version)
    }

}
