package com.obleno.obfuscated.omsdk2

import com.ad.core.adFetcher.model.Verification
import com.obleno.obfuscated.i1.VerificationScriptResource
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
    fun parseVerifications(obleNoVerificationData: List<Verification>): List<VerificationScriptResource> {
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
                        // Parameters are used only when params is non-null and both params and
                        // vendorKey pass the o.c.a checks. Otherwise the resource is built without
                        // parameters and the vendor key is dropped.
                        if (params != null && !com.obleno.obfuscated.o.c.a(params) && !com.obleno.obfuscated.o.c.a(vendorKey)) {
                            Logger.instance.debug("OmsdkUtil", "toVerificationScriptResources(): Creating verificationScriptResourceWithParams [vendor = $vendorKey][url = $resource][params = $params")
                            // The URL is built before the checks below. A malformed value throws
                            // and is logged together with the whole verification.
                            val url = URL(resource.value)
                            com.obleno.obfuscated.o.c.a(vendorKey, "VendorKey is null or empty")
                            com.obleno.obfuscated.o.c.a(url, "ResourceURL is null")
                            com.obleno.obfuscated.o.c.a(params, "VerificationParameters is null or empty")
                            verificationScriptResource = VerificationScriptResource(vendorKey, url, params)
                        } else {
                            Logger.instance.debug("OmsdkUtil", "toVerificationScriptResources(): Creating verificationScriptResourceWithoutParams [vendor = $vendorKey][url = $resource]")
                            val url = URL(resource.value)
                            verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                        }
                        verificationScriptResources.add(verificationScriptResource)
                    }
                }
            } catch (e: MalformedURLException) {
                Logger.instance.logException("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", e)
            } catch (e: Exception) {
                Logger.instance.logException("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", e)
            }
        }
        // Empty input, or input where every verification fails, yields an empty list rather than
        // an exception.
        return verificationScriptResources
    }
}
