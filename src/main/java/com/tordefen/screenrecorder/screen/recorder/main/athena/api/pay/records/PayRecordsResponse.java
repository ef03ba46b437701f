/*
 * Response body for the payment-records request, wrapping one PayRecords page in data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

public class PayRecordsResponse extends ApiResponse {
    public PayRecords data;
}
