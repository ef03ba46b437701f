/*
 * Reply carrying the allowed minimum reward range; hasScope is true only for a success code with a
 * scope whose right bound exceeds its left.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class DonateScopeResponse extends ApiResponse {
    public DonateScope scope;

    public boolean hasScope() {
        return isSuccess() && scope != null && scope.hasRange();
    }

    public static class DonateScope extends BaseResult {
        public long minScopeLeft;
        public long minScopeRight;

        public boolean hasRange() {
            // Strict comparison: equal bounds, such as 0 and 0, count as no range.
            return minScopeRight > minScopeLeft;
        }

        @Override
        public String toString() {
            return "PaypalInfo{" +
                    "minRewardScopeLeft='" + minScopeLeft + '\'' +
                    "minRewardScopeRight='" + minScopeRight + '\'' +
                    '}';
        }
    }
}
