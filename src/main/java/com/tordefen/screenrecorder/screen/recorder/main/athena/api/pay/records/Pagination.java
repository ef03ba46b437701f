/*
 * Plain holder for paging figures: page index, page size, total count and total pages.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records;

/**
 * 分页
 */
public class Pagination {
    public int pageIndex;
    public int pageSize;
    public int totalCount;
    public int totalPages;
}
