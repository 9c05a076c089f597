/*
 * Serves a yearly statistics page and its JSON data for syr_xx records grouped by union. data()
 * first reads the earliest and latest year of sbrq. It then runs one per-union counting query for
 * each year in that span and collects the results in a map keyed by the year as text. getUnionList
 * returns every sys_union row for the page's filters.
 */
package io.v.nutz.syr.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/syr/cxtj/yeartj")
@Ok("json:full")
public class SyrYeartjController {

    @Inject //自动通过类型，注入对应的bean
    private BaseService baseService;
    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("re")
    @RequiresPermissions("syr.cxtj.yeartj")
    public String index() {
        // With @Ok("re") the returned string itself names the view, so the Beetl template is
        // chosen here rather than in the annotation.
        return "beetl:/platform/syr/cxtj/yeartj.html";
    }

    @At
    public Object data() {
        NutMap res = NutMap.NEW();
        Sql yearSql = Sqls.create("select YEAR(max(sbrq)) as maxyear,YEAR(min(sbrq)) as minyear from syr_xx");
        Record years = baseService.list(yearSql).get(0);
        int maxyear = years.getInt("maxyear");
        int minyear = years.getInt("minyear");
        // The bound is inclusive: if minyear is 2 below maxyear, three queries run and the map
        // gets three keys.
        for (int i = minyear; i <= maxyear; i++) {
            // Each sys_union row yields one entry, with zero counts when it has no records that
            // year, because the four counts are correlated subqueries rather than a join.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tgh.unionname,\n" +
                    "\t(SELECT count( 1 ) FROM syr_xx WHERE ghid = gh.id and YEAR(sbrq)=@year) as totalnum,\n" +
                    "\t(SELECT count( 1 ) FROM syr_xx WHERE ghid = gh.id and lxresult =1 and YEAR(sbrq)=@year) as lxnum,\n" +
                    "\t(SELECT count( 1 ) FROM syr_xx WHERE ghid = gh.id and ispass =1 and YEAR(sbrq)=@year) as passnum,\n" +
                    "\t\t(SELECT count( 1 ) FROM syr_xx WHERE ghid = gh.id and isgood =1 and YEAR(sbrq)=@year) as goodnum\n" +
                    "FROM\n" +
                    "\tsys_union gh");
            sql.setParam("year", i);
            List list = baseService.list(sql);
            res.setv(String.valueOf(i), list);
        }
        return Result.success().addData(res);
    }

    @At
    public Object getUnionList() {
        return Result.success().addData(baseService.dao().query("sys_union", Cnd.NEW()));
    }
}
