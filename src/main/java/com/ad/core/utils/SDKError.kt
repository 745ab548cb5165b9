package com.ad.core.utils

import com.ad.core.macro.VASTErrorCode

/**
 * Represent an SDK error.
 *
 * @param sdkErrorCode the error code of the sdk error.
 * @param message the message of the sdk error.
 * @param throwable the error or the exception that was thrown.
 */
class SDKError private constructor(val sdkErrorCode: SDKErrorCode, message: String, throwable: Exception?) : Error(message, throwable) {

    /**
     * The constructor is private, so this factory is the only way to create an SDKError. It
     * ensures each error carries the message that matches its code.
     */
    companion object {
        /**
         * Construct an [SDKError] instance from a given [SDKErrorCode] and an optional [Exception].
         *
         * @param sdkErrorCode the error code used to construct the sdk error.
         * @param throwable the exception used to construct the sdk error.
         * @return the [SDKError] that has been constructed.
         */
        fun buildSdkError(sdkErrorCode: SDKErrorCode, throwable: Exception? = null): SDKError {

            /**
             * Builds the corresponding error message according to the sdk error code.
             *
             * @property message the message corresponding to the error code.
             */
            val message = when (sdkErrorCode) {
                // Each branch here gives the text returned by the error's message. The order of
                // the branches does not matter, because each code matches exactly one branch.
                SDKErrorCode.PARSING_ERROR -> "Could not parse the vast response!"
                SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST -> "Could not find ads or errors tags in response!"
                SDKErrorCode.NO_ADS -> "No ads from server!"
                SDKErrorCode.WRAPPER_LIMIT -> "Wrapper limit reached!"
                SDKErrorCode.WRAPPER_NOT_ALLOWED -> "This should not be a wrapper!"
                SDKErrorCode.MISSING_ZONE_ID -> "Missing zone id!"
                SDKErrorCode.MISSING_AD_SERVER -> "Missing ad server!"
                SDKErrorCode.BAD_URL -> "Could not build a valid ad server url!"
                SDKErrorCode.BAD_DATA_FROM_REMOTE -> "Bad data from remote url!"
                SDKErrorCode.MALFORMED_URL -> "The url is not valid!"
                SDKErrorCode.BAD_VAST_WRAPPER_URL -> "Bad url for wrapper!"
                // MISSING_URL and MISSING_PLAYER_ID are listed in a different order than in the
                // enum, which has no effect on the result.
                SDKErrorCode.MISSING_URL -> "The url is missing!"
                SDKErrorCode.REQUEST_CANCELED -> "The request was canceled!"
                SDKErrorCode.REQUEST_TIMEOUT -> "The request has timeout!"
                SDKErrorCode.REQUEST_INTERRUPTED -> "The request has been interrupted"
                // The same code and message cover both an unresolvable host and no connectivity,
                // so callers cannot tell the two apart from the code.
                SDKErrorCode.UNKNOWN_HOST -> "The request failed due to unknown host or lack of internet connection"
                SDKErrorCode.MISSING_PLAYER_ID -> "Missing player id!"
                SDKErrorCode.MISSING_HTTP_SCHEME -> "Missing HTTP scheme"
                SDKErrorCode.UNSUPPORTED_HOST -> "This host is not supported"
                SDKErrorCode.AFR_ERROR -> "This AfrConfig is missing"
                SDKErrorCode.MALFORMED_STREAM_URL -> "Provided URL is malformed, there is an uri syntax exception."
                SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION -> "Failed to serialize data to protobuf/json format."
                SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED -> "Pre-cache download failed."
                // Only a 403 response has its own code. Every other unhandled status falls under
                // RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED.
                SDKErrorCode.RESPONSE_403_FORBIDDEN -> "Server responded with http status code 403: Forbidden"
                SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED -> "Server responded with an http status code that is currently not handled"
                SDKErrorCode.PLAYBACK_ERROR -> "A playback error has occured"
                SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND -> "ZC shared preferences not found"
                SDKErrorCode.MISSING_INSTALLATION_ID -> "installationId is missing"
                SDKErrorCode.DETECTION_FAILED_ERROR -> "detection has failed"
                SDKErrorCode.MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR -> "unable to add video view to omid ad session because it is missing"
                SDKErrorCode.MISSING_OMID_AD_EVENTS -> "missing omid ad events"
                SDKErrorCode.UNABLE_TO_CREATE_OMSDK_TRACKER -> "unable to create omsdk tracker"
                SDKErrorCode.AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT -> "Ad session finished or impression event already sent"
                SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT -> "Companion view failed to load the content"
                // UNDEFINED has rawValue 2900, outside the 2100–2133 range used by every other
                // code.
                SDKErrorCode.UNDEFINED -> "Undefined error."
                else -> ""
            }
            // The optional exception becomes the cause of the Error, so its stack trace stays
            // attached to the SDKError.
            return SDKError(sdkErrorCode, message, throwable)
        }
    }

    /**
     * Enum containing all possible errors within this SDK with their corresponding integer representation.
     *
     * @property rawValue the integer number representing the sdk error code.
     */
    enum class SDKErrorCode(val rawValue: Int) {
        /**
         * This error occurs when the vast response cannot be parsed sucessfully
         */
        PARSING_ERROR(2100),

        /**
         * This error occurs when the vast response doesn't contain ads or errors tags
         */
        NO_ADS_OR_ERRORS_IN_VAST(2101),

        /**
         * This error occurs when the requested don't retrieve any ads
         */
        NO_ADS(2102),

        /**
         * This error occurs when the wrapper have reached the limit
         */
        WRAPPER_LIMIT(2103),

        /**
         * This error occurs when a wrapper is received where it is not allowed
         */
        WRAPPER_NOT_ALLOWED(2104),

        /**
         * This error occurs when the zone id is missing
         */
        MISSING_ZONE_ID(2105),

        /**
         * This error occurs when the ad server is missing
         */
        MISSING_AD_SERVER(2106),

        /**
         * This error occurs when a valid ad server url cannot be built
         */
        BAD_URL(2107),

        /**
         * This error occurs when the data received from the remote url is not correct
         */
        BAD_DATA_FROM_REMOTE(2108),

        /**
         * This error occurs when the url used to request ad server is malformed
         */
        MALFORMED_URL(2109),

        /**
         * This error occurs when the url of wrapper is malformed
         */
        BAD_VAST_WRAPPER_URL(2110),

        /**
         * This error occurs when the playerID is missing
         */
        MISSING_PLAYER_ID(2111),

        /**
         * This error occurs when the url is missing
         */
        MISSING_URL(2112),

        /**
         * This error occurs when the request is canceled
         */
        REQUEST_CANCELED(2113),

        /**
         * This error occurs when the request timeout
         */
        REQUEST_TIMEOUT(2114),

        /**
         * This error occurs when the request is interrupted
         */
        REQUEST_INTERRUPTED(2115),

        /**
         * This error occurs when the request failed due to unknown host or lack of internet connection
         */
        UNKNOWN_HOST(2116),

        /**
         * This error occurs when the http scheme is not present in url
         */
        MISSING_HTTP_SCHEME(2117),

        /**
         * This error occurs when the host is not handled
         */
        UNSUPPORTED_HOST(2118),

        /**
         * This error occurs when the afrconfig is missing
         */
        AFR_ERROR(2119),

        /**
         * This error occurs when the provided URL is malformed, there's an uri syntax exception
         */
        MALFORMED_STREAM_URL(2120),

        /**
         * This error occurs when serializing data to protobuf/json format has failed
         */
        BAD_DATA_AFTER_SERIALIZATION(2121),

        /**
         * This error occurs when a pre-cache download has failed
         */
        PRE_CACHE_DOWNLOAD_FAILED(2122),

        /**
         * This error occurs when server responds with an http 403 forbidden status code
         */
        RESPONSE_403_FORBIDDEN(2123),

        /**
         * This error occurs when server responds with an http status code that is currently not handled
         */
        RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED(2124),

        /**
         * This error occurs when an playback error has occurred
         */
        PLAYBACK_ERROR(2125),

        /**
         * This error occurs when ZC shared preferences cannot be found
         */
        ZC_SHARED_PREFERENCES_NOT_FOUND(2126),

        /**
         * This error occurs when the installationId is missing
         */
        MISSING_INSTALLATION_ID(2127),

        /**
         * This error occurs when detection has failed
         */
        DETECTION_FAILED_ERROR(2128),

        /**
         * This error occurs when unable to add video view to omid ad session because it is missing
         */
        MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR(2129),

        /**
         * This error occurs when the omid ad events are missing
         */
        MISSING_OMID_AD_EVENTS(2130),

        /**
         * This error occurs when the OMSDK tracker cannot be constructed
         */
        UNABLE_TO_CREATE_OMSDK_TRACKER(2131),

        /**
         * This error occurs when omid ad session finished or impression event already sent
         */
        AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT(2132),

        /**
         * This error occurs when the companion view failed to load the content
         */
        COMPANION_VIEW_FAILED_TO_LOAD_CONTENT(2133),

        /**
         * This is an undefined error
         */
        UNDEFINED(2900);

        /**
         * Map the sdk error code to a vast error code for macro processing.
         */
        internal fun vastErrorCode(): VASTErrorCode {
            // This when is an expression with no else branch. Adding a new SDKErrorCode will
            // therefore fail to compile until it is mapped here.
            val vastErrorCode = when (this) {
                // Only six codes map to a specific VAST error code. Every other code maps to
                // VASTErrorCode.UNDEFINED.
                MISSING_URL -> VASTErrorCode.UNDEFINED
                BAD_DATA_FROM_REMOTE -> VASTErrorCode.UNDEFINED
                // Both wrapper-related failures, a wrapper where none is allowed and a bad wrapper
                // url, map to GENERAL_WRAPPER.
                WRAPPER_NOT_ALLOWED -> VASTErrorCode.GENERAL_WRAPPER
                BAD_URL -> VASTErrorCode.UNDEFINED
                MISSING_ZONE_ID -> VASTErrorCode.UNDEFINED
                MISSING_AD_SERVER -> VASTErrorCode.UNDEFINED
                // A response without ads or errors tags maps to NO_VAST_RESPONSE_AFTER_WRAPPER.
                NO_ADS_OR_ERRORS_IN_VAST -> VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER
                // A VAST response that cannot be parsed maps to XML_PARSING_ERROR.
                PARSING_ERROR -> VASTErrorCode.XML_PARSING_ERROR
                MALFORMED_URL -> VASTErrorCode.UNDEFINED
                // Reaching the wrapper limit maps to LIMIT_IN_WRAPPER.
                WRAPPER_LIMIT -> VASTErrorCode.LIMIT_IN_WRAPPER
                BAD_VAST_WRAPPER_URL -> VASTErrorCode.GENERAL_WRAPPER
                MISSING_PLAYER_ID -> VASTErrorCode.UNDEFINED
                // An empty ad response still maps to UNDEFINED rather than to a dedicated VAST
                // code.
                NO_ADS -> VASTErrorCode.UNDEFINED
                REQUEST_CANCELED -> VASTErrorCode.UNDEFINED
                // Every REQUEST_TIMEOUT maps to TIMEOUT_IN_WRAPPER, whichever request timed out.
                REQUEST_TIMEOUT -> VASTErrorCode.TIMEOUT_IN_WRAPPER
                REQUEST_INTERRUPTED -> VASTErrorCode.UNDEFINED
                UNKNOWN_HOST -> VASTErrorCode.UNDEFINED
                MISSING_HTTP_SCHEME -> VASTErrorCode.UNDEFINED
                UNSUPPORTED_HOST -> VASTErrorCode.UNDEFINED
                AFR_ERROR -> VASTErrorCode.UNDEFINED
                MALFORMED_STREAM_URL -> VASTErrorCode.UNDEFINED
                BAD_DATA_AFTER_SERIALIZATION -> VASTErrorCode.UNDEFINED
                PRE_CACHE_DOWNLOAD_FAILED -> VASTErrorCode.UNDEFINED
                RESPONSE_403_FORBIDDEN -> VASTErrorCode.UNDEFINED
                RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED -> VASTErrorCode.UNDEFINED
                PLAYBACK_ERROR -> VASTErrorCode.UNDEFINED
                ZC_SHARED_PREFERENCES_NOT_FOUND -> VASTErrorCode.UNDEFINED
                MISSING_INSTALLATION_ID -> VASTErrorCode.UNDEFINED
                DETECTION_FAILED_ERROR -> VASTErrorCode.UNDEFINED
                MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR -> VASTErrorCode.UNDEFINED
                MISSING_OMID_AD_EVENTS -> VASTErrorCode.UNDEFINED
                UNABLE_TO_CREATE_OMSDK_TRACKER -> VASTErrorCode.UNDEFINED
                AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT -> VASTErrorCode.UNDEFINED
                COMPANION_VIEW_FAILED_TO_LOAD_CONTENT -> VASTErrorCode.UNDEFINED
                UNDEFINED -> VASTErrorCode.UNDEFINED
            }

            // The result is always one of the VASTErrorCode values above. It is never null.
            return vastErrorCode
        }
    }
}
