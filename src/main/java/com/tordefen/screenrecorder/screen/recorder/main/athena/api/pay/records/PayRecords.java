/*
 * One page of payment records: paging fields matching Pagination's, plus the records on the page.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import java.util.List;

public class PayRecords extends ApiResponse.BaseResult {
    public int pageIndex;
    public int pageSize;
    public int totalCount;
    public int totalPages;
    public List<PayRecord> records;

    public static class PayRecord {
        public long createTime;
        public long amount;
        /**
         * Starts at 1 and stays 1 unless the parsed data or a caller assigns it.
         */
        public int type = 1;
    }
}
