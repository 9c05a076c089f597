/*
 * Stand-in for the platform framework's Pagination, which no registry serves: one page of rows
 * with its page number, page size and the total row count of the whole query.
 */
package cn.wizzer.framework.page;

import java.util.List;

public class Pagination {
    private int pageNo;
    private int pageSize;
    private long totalCount;
    private List<?> list;

    public Pagination(int pageNo, int pageSize, long totalCount, List<?> list) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.list = list;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<?> getList() {
        return list;
    }
}
