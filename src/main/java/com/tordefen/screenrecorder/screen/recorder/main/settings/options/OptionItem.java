/*
 * Holds one option row's texts and its state, with static helpers that test a state for selected
 * or disabled; a null state counts as neither.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.options;

public class OptionItem {
    public String title;
    public String subhead;
    public String detail;
    public OptionState state;

    public static enum OptionState {
        STATE_SELECTED,
        STATE_UNSELECTED,
        STATE_DISABLED;
    }

    public static boolean isSelected(OptionState state) {
        return state == OptionState.STATE_SELECTED;
    }

    public static boolean isDisabled(OptionState state) {
        return state == OptionState.STATE_DISABLED;
    }
}
