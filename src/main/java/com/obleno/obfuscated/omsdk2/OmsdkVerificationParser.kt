package com.obleno.obfuscated.omsdk2

import com.ad.core.adFetcher.model.Verification
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.logging.Logger
import java.net.MalformedURLException
import java.net.URL

/**
 * Helper that turns ad verification data into OMSDK verification script resources.
 */

internal object OmsdkVerificationParser {

    /**
     * Create [VerificationScriptResource]s from [com.ad.core.adFetcher.model.Verification]s.
     *
     * @param obleNoVerificationData verification data for an ad
     *
     * @return a list of VerificationScriptResources created from the data provided.
     */
    fun parseVerifications(obleNoVerificationData: List<Verification>): MutableList<VerificationScriptResource> {
        val verificationScriptResources: MutableList<VerificationScriptResource> = mutableListOf()
        // Each verification has its own try block. A failure stops that verification's remaining
        // resources, but resources already added stay and later verifications still run.
        for (verification in obleNoVerificationData) {
            try {
                val vendorKey = verification.vendor
                val params = verification.verificationParameters
                val javascriptResources = verification.javaScriptResources

                // Remove duplicates by converting to Set, converting back to List.
                val uniqueJavascriptResources = javascriptResources?.toMutableSet()?.toList()
                // toMutableSet keeps first-seen order, so resources stay in input order with
                // repeats dropped. A null list adds nothing.
                uniqueJavascriptResources?.let { resources ->
                    for (resource in resources) {
                        val verificationScriptResource: VerificationScriptResource
                        // Parameters are used only when both params and vendorKey are non-empty.
                        // Otherwise the resource is built without parameters and the vendor key is
                        // dropped.
                        if (!params.isNullOrEmpty() && !vendorKey.isNullOrEmpty()) {
                            Logger.debug("OmsdkUtil", "toVerificationScriptResources(): Creating verificationScriptResourceWithParams [vendor = $vendorKey][url = $resource][params = $params")
                            // A malformed URL throws and is logged together with the whole
                            // verification.
                            val url = URL(resource.value)
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params)
                        } else {
                            Logger.debug("OmsdkUtil", "toVerificationScriptResources(): Creating verificationScriptResourceWithoutParams [vendor = $vendorKey][url = $resource]")
                            val url = URL(resource.value)
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                        }
                        verificationScriptResources.add(verificationScriptResource)
                    }
                }
            } catch (e: MalformedURLException) {
                Logger.logException("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", e)
            } catch (e: Exception) {
                Logger.logException("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", e)
            }
        }
        // Empty input, or input where every verification fails, yields an empty list rather than
        // an exception.
        return verificationScriptResources
    }
}
