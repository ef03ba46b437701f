/*
 * A toggle that is enabled only while every wrapped toggle is enabled, checked in set order and
 * stopping at the first disabled one; with no toggles it is always enabled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AllConditions implements Toggle {
    private Set<Toggle> conditions;

    public AllConditions(Toggle... conditions) {
        this.conditions = Collections.unmodifiableSet(new HashSet<Toggle>(Arrays.asList(conditions)));
    }

    @Override
    public boolean isEnabled() {
        for (Toggle condition : conditions) {
            if (!condition.isEnabled()) {
                return false;
            }
        }
        return true;
    }
}
