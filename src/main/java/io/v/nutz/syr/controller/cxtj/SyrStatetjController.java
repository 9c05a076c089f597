/*
 * Serves a status-statistics page, a paged list of declarations filtered by state and year, and
 * per-state project counts for a chart. Both JSON handlers build raw SQL with Sqls, run it through
 * BaseService and wrap the result in Result, printing any exception and returning Result.error
 * instead.
 */
package io.v.nutz.syr.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/syr/cxtj/statetj")
@Ok("json:full")
public class SyrStatetjController {
    @Inject
    private BaseService baseService;
    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/syr/cxtj/statetj.html")
    @RequiresPermissions("syr.cxtj.statetj")
    public void index() {
    }

    /**
     * Each filter is optional: a null state or year adds no condition, and rows are ordered by
     * u.syrUnionSortCode ascending.
     */
    @At
    public Object pageData(Integer pageNumber, Integer pageSize,Integer state,Integer year) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email \n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN user u ON u.id = xx.userid $condition");
            Cnd cnd = Cnd.NEW();
            if(state != null) {
                cnd.and("xx.state", "=", state);
            }
            if(year != null) {
                cnd.and("YEAR(xx.sbrq)","=",year);
            }
            cnd.asc("u.syrUnionSortCode");
            sql.setCondition(cnd);
            Pagination pagination  = baseService.listPage(pageNumber, pageSize, sql);
            // The page object is returned as the data of a success Result.
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Without a year, every state is returned with value 0 and syr_xx is not read.
     */
    @At
    public Object statePlotData(Integer year) {
        try {
            Sql sql;
            if(year == null) {
                sql = Sqls.create("SELECT\n" +
                        "\ts.`id`,\n" +
                        "\ts.`name`,\n" +
                        "\t0 AS value \n" +
                        "FROM\n" +
                        "\tsyr_state s");
                return Result.success().addData(baseService.list(sql));
            }
            // The subquery counts declarations per state for that year, so a state with none gets
            // 0; e.g. three projects in state 20 for 2024 give value 3.
            sql = Sqls.create("SELECT\n" +
                    "\ts.`id`,\n" +
                    "\ts.`name`,\n" +
                    "\t( SELECT count( 1 ) FROM syr_xx xx WHERE xx.state = s.id and YEAR(xx.sbrq) = @year ) AS value \n" +
                    "FROM\n" +
                    "\tsyr_state s");
            // Year is bound as the @year parameter instead of being pasted into the text.
            sql.setParam("year",year);
            return Result.success().addData(baseService.list(sql));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
}
