/*
 * Builds two lookup tables that turn a VASTErrorCode constant into a small positive case number,
 * so code can pick a branch by reading array[code.ordinal()]. Both tables are filled once, during
 * class initialization, with the same numbering: 1 through 38 in the order the constants are
 * listed below. The class holds no instance state and only static, final array references. A
 * caller reads an entry and uses the number, with 0 meaning the constant has no case here.
 */
package com.obleno.obfuscated.vast2;

import com.ad.core.macro.VASTErrorCode;

// Maps VASTErrorCode ordinals to switch case indices.
public final class VastErrorCodeMap {
    /**
     * Sized from VASTErrorCode.values().length rather than a fixed 38, so indexing by any
     * constant's ordinal stays in range even if the enum gains constants; such extra constants
     * keep Java's default int 0. This field initializer runs before the static block because it
     * comes first in the text, so the array already exists when the assignments below write into
     * it.
     */
    public static final int[] $SwitchMap$com$ad$core$macro$VASTErrorCode = new int[VASTErrorCode.values().length];
    /**
     * Declared final with no initializer, so Java requires the static block to assign it exactly
     * once, which happens at the start of the second run of assignments. Its contents end up
     * identical to the array above, entry for entry.
     */
    public static final int[] $SwitchMap$com$ad$core$macro$VASTErrorCode$;

    static {
        // Each entry is keyed by ordinal(), evaluated here at initialization, so the mapping
        // follows the constant's name and stays correct if the enum's declaration order changes.
        // Numbering starts at 1, leaving 0 free to mean unmapped.
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.XML_PARSING_ERROR.ordinal()] = 1;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.SCHEME_VALIDATION_ERROR.ordinal()] = 2;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.RESPONSE_NOT_SUPPORTED.ordinal()] = 3;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.TRAFFICKING.ordinal()] = 4;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.DIFFERENT_LINEARITY.ordinal()] = 5;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.DIFFERENT_DURATION.ordinal()] = 6;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.DIFFERENT_SIZE.ordinal()] = 7;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.AD_CATEGORY_NOT_PROVIDED.ordinal()] = 8;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.INLINE_CATEGORY_VIOLATION.ordinal()] = 9;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.AD_BREAK_SHORTENED.ordinal()] = 10;
        // Worked example: VASTErrorCode.GENERAL_WRAPPER.ordinal() may be any index k, yet this
        // line stores 11 at k, so a later lookup of GENERAL_WRAPPER returns 11 in either table.
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_WRAPPER.ordinal()] = 11;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.TIMEOUT_IN_WRAPPER.ordinal()] = 12;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.LIMIT_IN_WRAPPER.ordinal()] = 13;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER.ordinal()] = 14;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.INLINE_WITH_NO_AD.ordinal()] = 15;
        // Case numbers follow the order of these lines, not the constants' ordinals; if
        // GENERAL_LINEAR_ERROR had ordinal 3, entry 3 would still hold 16.
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_LINEAR_ERROR.ordinal()] = 16;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.FILE_NOT_FOUND.ordinal()] = 17;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.TIMEOUT_OF_MEDIA_FILE.ordinal()] = 18;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED.ordinal()] = 19;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.MEDIA_FILE_DISPLAY.ordinal()] = 20;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.NO_MEZZANINE.ordinal()] = 21;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.MEZZANINE_NOT_DOWNLOADED.ordinal()] = 22;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.CONDITIONAL_AD_REJECTED.ordinal()] = 23;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.INTERACTIVE_UNIT_NOT_EXECUTED.ordinal()] = 24;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.VERIFICATION_NOT_EXECUTED.ordinal()] = 25;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.MEZZANINE_NOT_MATCHING.ordinal()] = 26;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_NON_LINEAR_ERROR.ordinal()] = 27;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.NON_LINEAR_CREATIVE_DIMENSIONS_TOO_LARGE.ordinal()] = 28;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.UNABLE_TO_FETCH_NON_LINEAR_RESOURCE.ordinal()] = 29;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.UNABLE_TO_FIND_SUPPORTED_NON_LINEAR_RESOURCE.ordinal()] = 30;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_COMPANION_ADS_ERROR.ordinal()] = 31;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.COMPANION_BAD_DIMENSIONS.ordinal()] = 32;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.COMPANION_DISPLAY.ordinal()] = 33;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.UNABLE_TO_FETCH_COMPANION.ordinal()] = 34;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.COMPANION_NOT_FOUND.ordinal()] = 35;
        // UNDEFINED gets its own case number, 36, so it is distinct from a constant left out of
        // the table, which reads as 0.
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.UNDEFINED.ordinal()] = 36;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_VPAID.ordinal()] = 37;
        $SwitchMap$com$ad$core$macro$VASTErrorCode[VASTErrorCode.GENERAL_INTERACTIVE_CREATIVE_FILE.ordinal()] = 38;
        // The second table is allocated only after the first is completely filled, with the same
        // length rule, and then receives the identical 1 to 38 assignments; a change to one
        // numbering has to be repeated in the other for the two to agree.
        $SwitchMap$com$ad$core$macro$VASTErrorCode$ = new int[VASTErrorCode.values().length];
        // Same key and value as the first table's XML_PARSING_ERROR entry.
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.XML_PARSING_ERROR.ordinal()] = 1;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.SCHEME_VALIDATION_ERROR.ordinal()] = 2;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.RESPONSE_NOT_SUPPORTED.ordinal()] = 3;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.TRAFFICKING.ordinal()] = 4;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.DIFFERENT_LINEARITY.ordinal()] = 5;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.DIFFERENT_DURATION.ordinal()] = 6;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.DIFFERENT_SIZE.ordinal()] = 7;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.AD_CATEGORY_NOT_PROVIDED.ordinal()] = 8;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.INLINE_CATEGORY_VIOLATION.ordinal()] = 9;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.AD_BREAK_SHORTENED.ordinal()] = 10;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_WRAPPER.ordinal()] = 11;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.TIMEOUT_IN_WRAPPER.ordinal()] = 12;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.LIMIT_IN_WRAPPER.ordinal()] = 13;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER.ordinal()] = 14;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.INLINE_WITH_NO_AD.ordinal()] = 15;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_LINEAR_ERROR.ordinal()] = 16;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.FILE_NOT_FOUND.ordinal()] = 17;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.TIMEOUT_OF_MEDIA_FILE.ordinal()] = 18;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED.ordinal()] = 19;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.MEDIA_FILE_DISPLAY.ordinal()] = 20;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.NO_MEZZANINE.ordinal()] = 21;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.MEZZANINE_NOT_DOWNLOADED.ordinal()] = 22;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.CONDITIONAL_AD_REJECTED.ordinal()] = 23;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.INTERACTIVE_UNIT_NOT_EXECUTED.ordinal()] = 24;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.VERIFICATION_NOT_EXECUTED.ordinal()] = 25;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.MEZZANINE_NOT_MATCHING.ordinal()] = 26;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_NON_LINEAR_ERROR.ordinal()] = 27;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.NON_LINEAR_CREATIVE_DIMENSIONS_TOO_LARGE.ordinal()] = 28;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.UNABLE_TO_FETCH_NON_LINEAR_RESOURCE.ordinal()] = 29;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.UNABLE_TO_FIND_SUPPORTED_NON_LINEAR_RESOURCE.ordinal()] = 30;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_COMPANION_ADS_ERROR.ordinal()] = 31;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.COMPANION_BAD_DIMENSIONS.ordinal()] = 32;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.COMPANION_DISPLAY.ordinal()] = 33;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.UNABLE_TO_FETCH_COMPANION.ordinal()] = 34;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.COMPANION_NOT_FOUND.ordinal()] = 35;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.UNDEFINED.ordinal()] = 36;
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_VPAID.ordinal()] = 37;
        // Last assignment; 38 is the highest case number, so right after initialization every
        // entry in either table holds a value from 0 to 38.
        $SwitchMap$com$ad$core$macro$VASTErrorCode$[VASTErrorCode.GENERAL_INTERACTIVE_CREATIVE_FILE.ordinal()] = 38;
    }
}
