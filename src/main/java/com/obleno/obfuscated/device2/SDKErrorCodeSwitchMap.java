/*
 * Maps thirty-five SDKError.SDKErrorCode constants to case numbers 1 through 35 in the order they
 * are listed, in a public static array filled once at class initialization. It is the longer of
 * the two error-code tables in this package. Beyond the other table, it adds REQUEST_INTERRUPTED
 * and every code from BAD_DATA_AFTER_SERIALIZATION onward.
 */
package com.obleno.obfuscated.device2;

import com.ad.core.utils.SDKError;

// Maps SDKError.SDKErrorCode ordinals to switch case indices.
public final class SDKErrorCodeSwitchMap {
    /**
     * The length comes from values().length and lookups go by ordinal(), so the table stays
     * correct if the enum's constants are reordered. A constant added to the enum but not listed
     * below keeps the default 0.
     */
    public static final int[] $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode = new int[SDKError.SDKErrorCode.values().length];

    static {
        // Case numbers 1 to 14 match SDKErrorCodeLimitedSwitchMap exactly for the same constants.
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.PARSING_ERROR.ordinal()] = 1;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST.ordinal()] = 2;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.NO_ADS.ordinal()] = 3;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.WRAPPER_LIMIT.ordinal()] = 4;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.WRAPPER_NOT_ALLOWED.ordinal()] = 5;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_ZONE_ID.ordinal()] = 6;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_AD_SERVER.ordinal()] = 7;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.BAD_URL.ordinal()] = 8;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE.ordinal()] = 9;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MALFORMED_URL.ordinal()] = 10;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.BAD_VAST_WRAPPER_URL.ordinal()] = 11;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_URL.ordinal()] = 12;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.REQUEST_CANCELED.ordinal()] = 13;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.REQUEST_TIMEOUT.ordinal()] = 14;
        // REQUEST_INTERRUPTED takes 15 here and is absent from the limited table, so every later
        // constant sits one higher. For example, UNKNOWN_HOST is 16 here and 15 there.
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.REQUEST_INTERRUPTED.ordinal()] = 15;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNKNOWN_HOST.ordinal()] = 16;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_PLAYER_ID.ordinal()] = 17;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_HTTP_SCHEME.ordinal()] = 18;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNSUPPORTED_HOST.ordinal()] = 19;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.AFR_ERROR.ordinal()] = 20;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MALFORMED_STREAM_URL.ordinal()] = 21;
        // Codes 22 to 35 cover constants the limited table leaves out, so in that table they all
        // read 0.
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION.ordinal()] = 22;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED.ordinal()] = 23;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN.ordinal()] = 24;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED.ordinal()] = 25;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.PLAYBACK_ERROR.ordinal()] = 26;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND.ordinal()] = 27;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_INSTALLATION_ID.ordinal()] = 28;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.DETECTION_FAILED_ERROR.ordinal()] = 29;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR.ordinal()] = 30;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_OMID_AD_EVENTS.ordinal()] = 31;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNABLE_TO_CREATE_OMSDK_TRACKER.ordinal()] = 32;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT.ordinal()] = 33;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT.ordinal()] = 34;
        // UNDEFINED takes the last number, 35. A 0 read from this table therefore still means a
        // constant not listed at all, not UNDEFINED.
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNDEFINED.ordinal()] = 35;
    }
}
