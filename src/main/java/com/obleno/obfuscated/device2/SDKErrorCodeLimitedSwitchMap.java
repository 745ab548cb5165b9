/*
 * Maps twenty SDKError.SDKErrorCode constants to case numbers 1 through 20, in a public static
 * array filled once at class initialization. It lists fewer constants than SDKErrorCodeSwitchMap
 * in the same package, and its numbers drift from that table partway through, so the two tables
 * are not interchangeable.
 */
package com.obleno.obfuscated.device2;

import com.ad.core.utils.SDKError;

// Maps a subset of SDKError.SDKErrorCode ordinals to switch case indices.
public final class SDKErrorCodeLimitedSwitchMap {
    /**
     * The array is indexed by ordinal() and sized to the full enum, so constants left out here,
     * such as REQUEST_INTERRUPTED or PLAYBACK_ERROR, read 0 rather than causing an out-of-bounds
     * index.
     */
    public static final int[] $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode = new int[SDKError.SDKErrorCode.values().length];

    static {
        // Numbering starts at 1 in listing order, which leaves 0 to mean a constant that was never
        // listed.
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
        // REQUEST_INTERRUPTED is not listed before this point, so from here on the numbers sit one
        // below the other table. UNKNOWN_HOST is 15 here but 16 there, and MALFORMED_STREAM_URL is
        // 20 here but 21 there.
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNKNOWN_HOST.ordinal()] = 15;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_PLAYER_ID.ordinal()] = 16;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MISSING_HTTP_SCHEME.ordinal()] = 17;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.UNSUPPORTED_HOST.ordinal()] = 18;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.AFR_ERROR.ordinal()] = 19;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.MALFORMED_STREAM_URL.ordinal()] = 20;
    }
}
