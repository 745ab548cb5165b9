/*
 * Holds two lookup tables that turn each Action.ActionId constant into a small case number,
 * indexed by the constant's ordinal(), so an int switch can pick a branch per action. Both tables
 * are filled once in the static initializer when the class is first used. The two tables agree on
 * the first ten actions and differ only for NONE and IN_APP_NOTIFICATION_DISMISS, so callers must
 * read the table their case numbers were written against.
 */
package com.obleno.obfuscated.switchmap;

import com.obleno.interactivead.internal.action.Action;

public final class ActionIdSwitchMap {
    /**
     * Sized from values().length, so it has one slot per constant; a constant not assigned below
     * keeps Java's default 0, which matches no case number here.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId = new int[Action.ActionId.values().length];
    /**
     * Left unassigned at declaration and created in the static block; because it is final, it must
     * be assigned exactly once there.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$;

    static {
        // This array is created by its field initializer, which runs before this static block, so
        // the writes below have somewhere to go; for example, CALL's ordinal slot holds 1.
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.CALL.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.BROWSE.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.NAVIGATE.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.DOWNLOAD_PASS_FILE.ordinal()] = 4;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.DOWNLOAD_IMAGE_FILE.ordinal()] = 5;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.SEND_EMAIL.ordinal()] = 6;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.CALENDAR.ordinal()] = 7;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.SKIP.ordinal()] = 8;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.PLAY_MEDIA_FILE.ordinal()] = 9;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.PERMISSION.ordinal()] = 10;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.IN_APP_NOTIFICATION_DISMISS.ordinal()] = 11;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId[Action.ActionId.NONE.ordinal()] = 12;
        // Second table built the same way, but with its own numbering for the last two actions.
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$ = new int[Action.ActionId.values().length];
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.CALL.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.BROWSE.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.NAVIGATE.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.DOWNLOAD_PASS_FILE.ordinal()] = 4;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.DOWNLOAD_IMAGE_FILE.ordinal()] = 5;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.SEND_EMAIL.ordinal()] = 6;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.CALENDAR.ordinal()] = 7;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.SKIP.ordinal()] = 8;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.PLAY_MEDIA_FILE.ordinal()] = 9;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.PERMISSION.ordinal()] = 10;
        // Here NONE gets 11 and IN_APP_NOTIFICATION_DISMISS gets 12, the reverse of the first
        // table, where NONE is 12 and IN_APP_NOTIFICATION_DISMISS is 11.
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.NONE.ordinal()] = 11;
        $SwitchMap$com$obleno$interactivead$internal$action$Action$ActionId$[Action.ActionId.IN_APP_NOTIFICATION_DISMISS.ordinal()] = 12;
    }
}
