/*
 * Runs a prepared Sql as one page of results, taking the page number and size from a PageForm.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SimpleService extends BaseService {

    // 表单指定的那一页
    public Pagination list(PageForm pageForm, Sql sql) {
        // The ordering fields of PageForm are not read here, so any sort must already be in sql.
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
