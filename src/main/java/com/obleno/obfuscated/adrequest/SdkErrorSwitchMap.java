/*
 * Gives three SDKError.SDKErrorCode constants the case numbers 1 to 3, indexed by each constant's
 * ordinal, and every other error code reads the int default 0.
 */
package com.obleno.obfuscated.adrequest;

import com.ad.core.utils.SDKError;

public final class SdkErrorSwitchMap {
    /**
     * The array is sized from values().length, so the ordinal of any error code is a valid index.
     */
    public static final int[] $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode = new int[SDKError.SDKErrorCode.values().length];

    static {
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST.ordinal()] = 1;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.NO_ADS.ordinal()] = 2;
        $SwitchMap$com$ad$core$utils$SDKError$SDKErrorCode[SDKError.SDKErrorCode.REQUEST_CANCELED.ordinal()] = 3;
    }
}
