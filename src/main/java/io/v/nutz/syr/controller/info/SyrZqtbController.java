/*
 * Lets a user list their own syr_xx rows from state 70 on and submit one, which moves it to state
 * 80. Users without the sysadmin role are limited to rows whose userid is their own id. This query
 * joins sys_user and also returns bgphone. State 70 is set by SyrZqtxController.doHandle, and
 * state 80 is where SyrZqshController starts.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platfotm/syr/info/zqtb")
@Ok("json:full")
public class SyrZqtbController {

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/syr/info/zqtb.html")
    @RequiresPermissions("syr.info.zqtb")
    public void index() {
    }

    /**
     * Here this is applied only to searchName, because the sort order below is fixed.
     */
    private static String columnName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
            throw new IllegalArgumentException("invalid column name");
        }
        return name;
    }

    @At
    public Object pageData(Integer year, String isAudit, Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc,String unionid,String unitid, String searchName, String searchKeyword) {
        try {
            Sql sql= Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.bgphone,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                    "$condition\n");
            Cnd cnd = Cnd.NEW();
            cnd.andEX("YEAR(xx.sbrq)","=",year);
            // The principal's id limits non-sysadmins to their own rows; sysadmins see everyone's.
            if(!ShiroUtil.hasRole("sysadmin")){
                cnd.and("xx.userid","=",ShiroUtil.getPrincipalProperty("id"));
            }
            if(Strings.isNotBlank(xmmc)){
                cnd.and("xx.xmmc","like","%" + xmmc + "%");
            }
            if(Strings.isNotBlank(unionid)){
                cnd.and("xx.ghid","=",unionid);
            }
            if(Strings.isNotBlank(unitid)){
                cnd.and("xx.dwid","=",unitid);
            }
            if(Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)){
                cnd.and(columnName(searchName),"like","%" + searchKeyword + "%");
            }
            // With isAudit "true" only rows past 70 show, with "false" only rows at exactly 70,
            // and otherwise all rows from 70 up.
            cnd.and("xx.state","true".equals(isAudit)?">":"false".equals(isAudit)?"=":">=",70);
            // Rows are sorted by ascending state only.
            cnd.asc("xx.state");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Runs inside a READ_COMMITTED transaction through the txREAD_COMMITTED aspect and moves the
     * row to state 80. Other non-null fields from the request are written too. Exceptions are
     * caught here and returned as Result.error().
     */
    @At
    @Aop("txREAD_COMMITTED")
    public Object doHandle(Syr_xx xx) {
        try {
            xx.setState(80);
            baseService.updateIgnoreNull(xx);
            return Result.success();
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.error();
        }
    }
}
