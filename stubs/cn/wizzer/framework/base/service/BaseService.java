/*
 * Stand-in for the platform framework's BaseService, which no registry serves: the ioc bean
 * baseService, the queries and writes that the controllers run through the Nutz Dao.
 */
package cn.wizzer.framework.base.service;

import cn.wizzer.framework.page.Pagination;

import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "baseService")
public class BaseService {
    @Inject
    protected Dao dao;

    public Dao dao() {
        return dao;
    }

    public int count(Sql sql) {
        sql.setCallback(Sqls.callback.integer());
        dao.execute(sql);
        return sql.getInt();
    }

    public int count(String table, Cnd cnd) {
        return dao.count(table, cnd);
    }

    public List<Record> list(Sql sql) {
        sql.setCallback(Sqls.callback.records());
        dao.execute(sql);
        return sql.getList(Record.class);
    }

    public Pagination listPage(Integer pageNumber, Integer pageSize, Sql sql) {
        int pageNo = pageNumber == null || pageNumber < 1 ? 1 : pageNumber;
        int size = pageSize == null || pageSize < 1 ? 10 : pageSize;
        long total = Daos.queryCount(dao, sql);
        sql.setPager(dao.createPager(pageNo, size));
        return new Pagination(pageNo, size, total, list(sql));
    }

    public void insert(String table, Chain chain) {
        dao.insert(table, chain);
    }

    public int update(String table, Chain chain, Cnd cnd) {
        return dao.update(table, chain, cnd);
    }

    public int updateIgnoreNull(Object obj) {
        return dao.updateIgnoreNull(obj);
    }
}
