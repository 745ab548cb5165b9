/*
 * Defines the bracketed placeholder tokens used in ad request and tracking URLs, plus helpers that
 * produce values for some of them. fromValue maps a raw token back to its constant by a
 * case-insensitive scan. userAgent combines an AdPlayer's name and version with the app's package
 * name and version name. deviceInfo reads the manufacturer, model and OS release from Build. The
 * helpers never read the enum constants, so they can be called on their own.
 */
package com.obleno.obfuscated.macros

import android.content.pm.PackageManager
import android.os.Build
import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.context.SdkContext

enum class VastMacro(val rawValue: String) {
    TIMESTAMP("[TIMESTAMP]"),
    CACHE_BUSTING("[CACHEBUSTING]"),
    CONTENT_PLAYHEAD("[CONTENTPLAYHEAD]"),
    MEDIA_PLAYHEAD("[MEDIAPLAYHEAD]"),
    BREAK_POSITION("[BREAKPOSITION]"),
    BLOCKED_AD_CATEGORIES("[BLOCKEDADCATEGORIES]"),
    AD_CATEGORIES("[ADCATEGORIES]"),
    AD_COUNT("[ADCOUNT]"),
    TRANSACTION_ID("[TRANSACTIONID]"),
    PLACEMENT_TYPE("[PLACEMENTTYPE]"),
    AD_TYPE("[ADTYPE]"),
    UNIVERSAL_AD_ID("[UNIVERSALADID]"),
    BREAKMAXDURATION("[BREAKMAXDURATION]"),
    BREAKMINDURATION("[BREAKMINDURATION]"),
    BREAKMAXADS("[BREAKMAXADS]"),
    BREAKMINADLENGTH("[BREAKMINADLENGTH]"),
    BREAKMAXADLENGTH("[BREAKMAXADLENGTH]"),
    IFA("[IFA]"),
    IFA_TYPE("[IFATYPE]"),
    CLIENT_UA("[CLIENTUA]"),
    SERVER_UA("[SERVERUA]"),
    DEVICE_UA("[DEVICEUA]"),
    SERVER_SIDE("[SERVERSIDE]"),
    DEVICE_IP("[DEVICEIP]"),
    LAT_LONG("[LATLONG]"),
    DOMAIN("[DOMAIN]"),
    PAGE_URL("[PAGEURL]"),
    APP_BUNDLE("[APPBUNDLE]"),
    VAST_VERSIONS("[VASTVERSIONS]"),
    API_FRAMEWORKS("[APIFRAMEWORKS]"),
    EXTENSIONS("[EXTENSIONS]"),
    VERIFICATION_VENDORS("[VERIFICATIONVENDORS]"),
    OMID_PARTNER("[OMIDPARTNER]"),
    MEDIA_MIME("[MEDIAMIME]"),
    PLAYER_CAPABILITIES("[PLAYERCAPABILITIES]"),
    CLICK_TYPE("[CLICKTYPE]"),
    PLAYER_STATE("[PLAYERSTATE]"),
    INVENTORY_STATE("[INVENTORYSTATE]"),
    PLAYER_SIZE("[PLAYERSIZE]"),
    AD_PLAYHEAD("[ADPLAYHEAD]"),
    ASSET_URI("[ASSETURI]"),
    CONTENT_ID("[CONTENTID]"),
    CONTENT_URI("[CONTENTURI]"),
    POD_SEQUENCE("[PODSEQUENCE]"),
    AD_SERVING_ID("[ADSERVINGID]"),
    CLICK_POS("[CLICKPOS]"),
    ERROR_CODE("[ERRORCODE]"),
    REASON("[REASON]"),
    LIMIT_AD_TRACKING("[LIMITADTRACKING]"),
    REGULATIONS("[REGULATIONS]"),
    GDPR_CONSENT("[GDPRCONSENT]");

    companion object {
        fun fromValue(string: String): VastMacro? {
            for (macro in values()) {
                // The scan compares the whole token, brackets included, so "[timestamp]" finds
                // TIMESTAMP, while "TIMESTAMP" without brackets falls through to null.
                if (macro.rawValue.compareTo(string, ignoreCase = true) == 0) {
                    return macro
                }
            }
            return null
        }

        fun userAgent(adPlayer: AdPlayer?): String {
            // A null player returns "unknown" at once, without touching the app context.
            adPlayer ?: return "unknown"
            val context = SdkContext.appContext
            val bundleId = context?.packageName ?: "unknown"
            val versionName = context?.let {
                try {
                    // Any exception during the lookup, such as a missing package, becomes null. A
                    // null versionName ends up as "unknown" in the same way.
                    it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA).versionName
                } catch (e: Exception) {
                    null
                }
            }
            val bundleVersion = versionName ?: "unknown"

            // For example, player name "P" and version "1.0" in app "com.x" at version "2.3" give
            // "P/1.0 com.x/2.3".
            val ua = "${adPlayer.name}/${adPlayer.version} $bundleId/$bundleVersion"
            return ua
        }

        fun deviceInfo(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val version = Build.VERSION.RELEASE
            // The result is the manufacturer, a space, the model, a slash and the OS release
            // string.
            return "$manufacturer $model/$version"
        }
    }
}
