/*
 * Holds the paging and sort request parameters as nullable wrappers, so an absent parameter stays
 * null rather than becoming zero.
 */
package io.v.nutz.modules.models;

// 请求中的分页与排序参数
public class PageForm {
    private Integer pageNumber;
    private Integer pageSize;
    /**
     * This is a column name. The tests expect a value such as xx.sbrq to be accepted and one
     * holding a semicolon to be refused with code 1.
     */
    private String pageOrderName;
    /**
     * Free text that PageUtil.getOrder turns into asc or desc.
     */
    private String pageOrderBy;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getPageOrderName() {
        return pageOrderName;
    }

    public void setPageOrderName(String pageOrderName) {
        this.pageOrderName = pageOrderName;
    }

    public String getPageOrderBy() {
        return pageOrderBy;
    }

    public void setPageOrderBy(String pageOrderBy) {
        this.pageOrderBy = pageOrderBy;
    }
}
