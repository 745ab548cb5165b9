/*
 * Holds three ordinal-indexed tables that turn ad video enum constants and measurement PlayerState
 * constants into small case numbers. Each table is sized from its enum's values().length and
 * filled once in the static block. Constants left unlisted keep the int default 0, which no listed
 * constant uses. The obstruction-purpose table numbers its four purposes 1 through 4 in the order
 * they are assigned.
 */
package com.obleno.obfuscated.omsdk3;

import com.ad.core.video.AdVideoFriendlyObstructionPurpose;
import com.ad.core.video.AdVideoState;
import com.iab.omid.library.obleno.adsession.media.PlayerState;

public final class VideoStateSwitchMap {
    /**
     * This final field has no initializer, so the static block must assign it. Look it up with
     * PlayerState.ordinal(), not an AdVideoState ordinal, because the two enums can order their
     * constants differently.
     */
    public static final int[] $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState;
    /**
     * This table is created in its declaration, unlike the two state tables that the static block
     * creates, so it already exists when the block's first line fills it.
     */
    public static final int[] $SwitchMap$com$ad$core$video$AdVideoFriendlyObstructionPurpose = new int[AdVideoFriendlyObstructionPurpose.values().length];
    public static final int[] $SwitchMap$com$ad$core$video$AdVideoState;

    static {
        // Example: CLOSE_AD's ordinal slot reads 1 and OTHER's reads 4. A purpose added to the
        // enum later would read 0 until a line is added here.
        $SwitchMap$com$ad$core$video$AdVideoFriendlyObstructionPurpose[AdVideoFriendlyObstructionPurpose.CLOSE_AD.ordinal()] = 1;
        $SwitchMap$com$ad$core$video$AdVideoFriendlyObstructionPurpose[AdVideoFriendlyObstructionPurpose.MEDIA_CONTROLS.ordinal()] = 2;
        $SwitchMap$com$ad$core$video$AdVideoFriendlyObstructionPurpose[AdVideoFriendlyObstructionPurpose.NOT_VISIBLE.ordinal()] = 3;
        $SwitchMap$com$ad$core$video$AdVideoFriendlyObstructionPurpose[AdVideoFriendlyObstructionPurpose.OTHER.ordinal()] = 4;
        // AdVideoState and PlayerState constants with the same name get the same number,
        // COLLAPSED 1 through NORMAL 5. The two tables must stay aligned if either is edited.
        $SwitchMap$com$ad$core$video$AdVideoState = new int[AdVideoState.values().length];
        // Example: FULLSCREEN reads 3 here and also reads 3 in the PlayerState table, so one
        // number names the same state in both.
        $SwitchMap$com$ad$core$video$AdVideoState[AdVideoState.COLLAPSED.ordinal()] = 1;
        $SwitchMap$com$ad$core$video$AdVideoState[AdVideoState.EXPANDED.ordinal()] = 2;
        $SwitchMap$com$ad$core$video$AdVideoState[AdVideoState.FULLSCREEN.ordinal()] = 3;
        $SwitchMap$com$ad$core$video$AdVideoState[AdVideoState.MINIMIZED.ordinal()] = 4;
        $SwitchMap$com$ad$core$video$AdVideoState[AdVideoState.NORMAL.ordinal()] = 5;
        // The two state tables are separate arrays, so an edit to one leaves the other unchanged.
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState = new int[PlayerState.values().length];
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState[PlayerState.COLLAPSED.ordinal()] = 1;
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState[PlayerState.EXPANDED.ordinal()] = 2;
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState[PlayerState.FULLSCREEN.ordinal()] = 3;
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState[PlayerState.MINIMIZED.ordinal()] = 4;
        $SwitchMap$com$iab$omid$library$obleno$adsession$media$PlayerState[PlayerState.NORMAL.ordinal()] = 5;
    }
}
