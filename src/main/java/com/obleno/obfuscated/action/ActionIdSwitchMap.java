/*
 * Builds a lookup table that turns each listed Action.ActionId constant into a small case number,
 * from 1 for BROWSE to 10 for SKIP. The table is held in a public static array and filled once,
 * when the class is first initialized.
 */
package com.obleno.obfuscated.action;

import com.obleno.interactivead.internal.action.Action;

// Maps Action.ActionId ordinals to switch case indices.
public final class ActionIdSwitchMap {
    /**
     * The array is sized by the enum's own constant count and indexed by ordinal(), so the table
     * follows the enum's order at run time. Any constant not assigned below keeps Java's default
     * 0.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId = new int[Action.ActionId.values().length];

    static {
        // Case numbers rise by one in the order the assignments appear, not in ordinal order.
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.BROWSE.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.CALENDAR.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.CALL.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.DOWNLOAD_IMAGE_FILE.ordinal()] = 4;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.DOWNLOAD_PASS_FILE.ordinal()] = 5;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.NAVIGATE.ordinal()] = 6;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.PERMISSION.ordinal()] = 7;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.PLAY_MEDIA_FILE.ordinal()] = 8;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.SEND_EMAIL.ordinal()] = 9;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.SKIP.ordinal()] = 10;
    }
}
