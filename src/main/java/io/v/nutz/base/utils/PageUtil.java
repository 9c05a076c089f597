/*
 * Turns a free-text sort direction into asc or desc.
 */
package io.v.nutz.base.utils;

public class PageUtil {

    // 请求中的排序方向（desc、descending 为降序，其余为升序），供 Cnd.orderBy 使用
    public static String getOrder(String orderBy) {
        // A null value gives asc. The check ignores case, so DESC and Descending both give desc.
        return orderBy != null && orderBy.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
