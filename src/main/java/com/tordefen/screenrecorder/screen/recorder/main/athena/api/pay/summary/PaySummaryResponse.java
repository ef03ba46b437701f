/*
 * Response body for the payment-summary request; data holds the amount, withdrawChance and
 * withDrawLimitMin values.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

public class PaySummaryResponse extends ApiResponse {
    public PaySummaryInfo data;

    public static class PaySummaryInfo extends ApiResponse.BaseResult {
        public long amount;
        public int withdrawChance;
        public long withDrawLimitMin;

        @Override
        public String toString() {
            // Builds three newline-separated lines with no trailing newline; amount 500,
            // withdrawChance 2 and withDrawLimitMin 100 give
            // "amount:500\nwithdrawChance:2\nwithDrawLimitMin:100".
            StringBuilder builder = new StringBuilder();
            builder.append("amount:").append(amount).append("\n");
            builder.append("withdrawChance:").append(withdrawChance).append("\n");
            builder.append("withDrawLimitMin:").append(withDrawLimitMin);
            return builder.toString();
        }
    }
}
