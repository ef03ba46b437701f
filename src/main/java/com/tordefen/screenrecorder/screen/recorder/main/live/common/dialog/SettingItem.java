/*
 * Plain data for one radio-dialog row: a name, two optional subhead lines, and a three-way state
 * that the static helpers test for selected and disabled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog;

public class SettingItem {
    public enum ItemState {
        STATE_SELECTED, STATE_UNSELECTED, STATE_DISABLED
    }

    public String name;
    public String subheadOne;
    public String subheadTwo;
    public ItemState state;

    public static boolean isSelected(ItemState state){
        return state == ItemState.STATE_SELECTED;
    }

    public static boolean isDisabled(ItemState state){
        return state == ItemState.STATE_DISABLED;
    }
}
