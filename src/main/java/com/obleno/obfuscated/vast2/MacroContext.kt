/*
 * Gathers the optional values that macros from com.ad.core.macro can be filled with, such as time,
 * play heads, break position, device and ad identifiers, player state and an error code, where
 * null means the value is not known. Each value is a mutable property, so a context can be built
 * up over time: merge lays a second context over this one and replaces only what that context
 * sets. equals, hashCode and toString each list every property by hand, so a new property must be
 * added to the constructor, to merge and to all three of them.
 */
package com.obleno.obfuscated.vast2

import com.ad.core.adFetcher.model.Ad
import com.ad.core.macro.BreakPosition
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.macro.VASTErrorCode
import java.io.Serializable
import java.util.Date

/**
 * Internal properties get module-mangled JVM accessor names, so each getter is renamed to the
 * plain getX form that Java callers can reach, while setters keep the mangled names. Every
 * parameter defaults to null, so MacroContext() is an empty context that merge can fill.
 */
class MacroContext(
        @get:JvmName("getTimestamp") internal var timestamp: Date? = null,
        @get:JvmName("getCacheBusting") internal var cacheBusting: Int? = null,
        @get:JvmName("getContentPlayHead") internal var contentPlayHead: Double? = null,
        @get:JvmName("getMediaPlayHead") internal var mediaPlayHead: Double? = null,
        @get:JvmName("getBreakPosition") internal var breakPosition: BreakPosition? = null,
        @get:JvmName("getBlockedAdCategories") internal var blockedAdCategories: List<String>? = null,
        @get:JvmName("getAdCount") internal var adCount: Int? = null,
        @get:JvmName("getTransactionId") internal var transactionId: String? = null,
        @get:JvmName("getAdType") internal var adType: Ad.AdType? = null,
        @get:JvmName("getIfa") internal var ifa: String? = null,
        @get:JvmName("getIfaType") internal var ifaType: String? = null,
        @get:JvmName("getClientUA") internal var clientUA: String? = null,
        @get:JvmName("getDeviceUA") internal var deviceUA: String? = null,
        @get:JvmName("getServerSide") internal var serverSide: ServerIntermediaryMode? = null,
        @get:JvmName("getAppBundle") internal var appBundle: String? = null,
        @get:JvmName("getVastVersions") internal var vastVersions: List<MacroValueHolder>? = null,
        @get:JvmName("getPlayerCapabilities") internal var playerCapabilities: List<PlayerCapabilities>? = null,
        @get:JvmName("getPlayerState") internal var playerState: List<PlayerState>? = null,
        @get:JvmName("getAdPlayHead") internal var adPlayHead: Double? = null,
        @get:JvmName("getAssetUri") internal var assetUri: String? = null,
        @get:JvmName("getAdServingId") internal var adServingId: String? = null,
        @get:JvmName("getErrorCode") internal var errorCode: VASTErrorCode? = null,
        @get:JvmName("getLimitAdTracking") internal var limitAdTracking: Boolean? = null
) : Serializable {

    // Overwrites each value with the one from additionalContext when that one is set
    fun merge(additionalContext: MacroContext) {
        // A null in additionalContext keeps the current value, so merge can add or replace a value
        // but never clear one. With adCount 2 here, a null adCount there leaves 2 and a 5 there
        // gives 5. Lists are assigned as the same objects, not joined or copied.
        additionalContext.timestamp?.let { timestamp = it }
        additionalContext.cacheBusting?.let { cacheBusting = it }
        additionalContext.contentPlayHead?.let { contentPlayHead = it }
        additionalContext.mediaPlayHead?.let { mediaPlayHead = it }
        additionalContext.breakPosition?.let { breakPosition = it }
        additionalContext.blockedAdCategories?.let { blockedAdCategories = it }
        additionalContext.adCount?.let { adCount = it }
        additionalContext.transactionId?.let { transactionId = it }
        additionalContext.adType?.let { adType = it }
        additionalContext.ifa?.let { ifa = it }
        additionalContext.ifaType?.let { ifaType = it }
        additionalContext.clientUA?.let { clientUA = it }
        additionalContext.deviceUA?.let { deviceUA = it }
        additionalContext.serverSide?.let { serverSide = it }
        additionalContext.appBundle?.let { appBundle = it }
        additionalContext.vastVersions?.let { vastVersions = it }
        additionalContext.playerCapabilities?.let { playerCapabilities = it }
        additionalContext.playerState?.let { playerState = it }
        additionalContext.adPlayHead?.let { adPlayHead = it }
        additionalContext.assetUri?.let { assetUri = it }
        additionalContext.adServingId?.let { adServingId = it }
        additionalContext.errorCode?.let { errorCode = it }
        additionalContext.limitAdTracking?.let { limitAdTracking = it }
    }


    // Compares all properties pairwise, and null equals only null. Every property is mutable, so
    // equality and the hash below change after merge or any assignment, and a context used as a
    // hash key must not be changed.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MacroContext) return false

        // Date equality compares the millisecond time values, not the object identities.
        if (timestamp != other.timestamp) return false
        if (cacheBusting != other.cacheBusting) return false
        // Doubles are compared with equals(), not IEEE 754 semantics
        if (contentPlayHead as Any? != other.contentPlayHead) return false
        // This is the same boxed comparison as above: 0.0 and -0.0 differ while NaN equals NaN,
        // which matches how Double.hashCode treats them below.
        if (mediaPlayHead as Any? != other.mediaPlayHead) return false
        if (breakPosition != other.breakPosition) return false
        // Lists are equal when they hold equal elements in the same order.
        if (blockedAdCategories != other.blockedAdCategories) return false
        if (adCount != other.adCount) return false
        if (transactionId != other.transactionId) return false
        if (adType != other.adType) return false
        if (ifa != other.ifa) return false
        if (ifaType != other.ifaType) return false
        if (clientUA != other.clientUA) return false
        if (deviceUA != other.deviceUA) return false
        if (serverSide != other.serverSide) return false
        if (appBundle != other.appBundle) return false
        if (vastVersions != other.vastVersions) return false
        if (playerCapabilities != other.playerCapabilities) return false
        if (playerState != other.playerState) return false
        if (adPlayHead as Any? != other.adPlayHead) return false
        if (assetUri != other.assetUri) return false
        if (adServingId != other.adServingId) return false
        if (errorCode != other.errorCode) return false
        if (limitAdTracking != other.limitAdTracking) return false

        return true
    }

    // Folds the properties in the same order as equals, multiplying by 31 before each addition and
    // using 0 for null, so equal contexts give equal hashes. Overflow wraps around, as Int
    // arithmetic does.
    override fun hashCode(): Int {
        var result = timestamp?.hashCode() ?: 0
        // An Int is its own hash, so it is added directly. With timestamp null and cacheBusting 7,
        // result here is 31*0+7 = 7.
        result = 31 * result + (cacheBusting ?: 0)
        result = 31 * result + (contentPlayHead?.hashCode() ?: 0)
        result = 31 * result + (mediaPlayHead?.hashCode() ?: 0)
        result = 31 * result + (breakPosition?.hashCode() ?: 0)
        result = 31 * result + (blockedAdCategories?.hashCode() ?: 0)
        result = 31 * result + (adCount ?: 0)
        result = 31 * result + (transactionId?.hashCode() ?: 0)
        result = 31 * result + (adType?.hashCode() ?: 0)
        result = 31 * result + (ifa?.hashCode() ?: 0)
        result = 31 * result + (ifaType?.hashCode() ?: 0)
        result = 31 * result + (clientUA?.hashCode() ?: 0)
        result = 31 * result + (deviceUA?.hashCode() ?: 0)
        result = 31 * result + (serverSide?.hashCode() ?: 0)
        result = 31 * result + (appBundle?.hashCode() ?: 0)
        result = 31 * result + (vastVersions?.hashCode() ?: 0)
        result = 31 * result + (playerCapabilities?.hashCode() ?: 0)
        result = 31 * result + (playerState?.hashCode() ?: 0)
        result = 31 * result + (adPlayHead?.hashCode() ?: 0)
        result = 31 * result + (assetUri?.hashCode() ?: 0)
        result = 31 * result + (adServingId?.hashCode() ?: 0)
        result = 31 * result + (errorCode?.hashCode() ?: 0)
        result = 31 * result + (limitAdTracking?.hashCode() ?: 0)
        return result
    }

    // Prints every property in declaration order, with unset values shown as null.
    override fun toString(): String {
        return "MacroContext(timestamp=$timestamp, cacheBusting=$cacheBusting, contentPlayHead=$contentPlayHead, mediaPlayHead=$mediaPlayHead, breakPosition=$breakPosition, blockedAdCategories=$blockedAdCategories, adCount=$adCount, transactionId=$transactionId, adType=$adType, ifa=$ifa, ifaType=$ifaType, clientUA=$clientUA, deviceUA=$deviceUA, serverSide=$serverSide, appBundle=$appBundle, vastVersions=$vastVersions, playerCapabilities=$playerCapabilities, playerState=$playerState, adPlayHead=$adPlayHead, assetUri=$assetUri, adServingId=$adServingId, errorCode=$errorCode, limitAdTracking=$limitAdTracking)"
    }
}
