/*
 * Notifies the owners of selected syr_xx rows with a text message carrying two dates, and moves
 * those rows to state 70. pageData is the filtered, paged listing from state 60 on. noSetPageData
 * returns every row at exactly 60, with no paging or filters. doHandle takes a list posted under
 * the "data" prefix, then updates each row and messages its owner through SendMsg, all inside one
 * transaction. SyrZqtbController lists rows from state 70 next.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.SendMsg;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@At("/platfotm/syr/info/zqtx")
@Ok("json:full")
public class SyrZqtxController {

    @Inject
    private BaseService baseService;

    /**
     * Delivers the notice text to a user's login name in doHandle.
     */
    @Inject
    private SendMsg sendMsg;

    @At("")
    @Ok("beetl:/platform/syr/info/zqtx.html")
    @RequiresPermissions("syr.info.zqtx")
    public void index() {
    }

    /**
     * Guards searchName and pageOrderName. A value such as "xx.sbrq" passes, while anything with
     * spaces or symbols throws and ends as Result.error().
     */
    private static String columnName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
            throw new IllegalArgumentException("invalid column name");
        }
        return name;
    }

    @At
    public Object pageData(Integer year, String isAudit,Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc,String unionid,String unitid,String searchName, String searchKeyword) {
        try {
            Sql sql= Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN user u ON u.id = xx.userid\n" +
                    "$condition\n");
            Cnd cnd = Cnd.NEW();
            // andEX skips the clause for a null year, so all years are listed.
            cnd.andEX("YEAR(xx.sbrq)","=",year);
            if(Strings.isNotBlank(xmmc)){
                cnd.and("xx.xmmc","like","%" + xmmc + "%");
            }
            if(Strings.isNotBlank(unionid)){
                cnd.and("xx.ghid","=",unionid);
            }
            if(Strings.isNotBlank(unitid)){
                cnd.and("xx.dwid","=",unitid);
            }
            // Example: isAudit "true" gives state > 60, "false" gives state = 60, and anything
            // else gives state >= 60.
            cnd.and("xx.state","true".equals(isAudit)?">":"false".equals(isAudit)?"=":">=",60);
            if(Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)){
                cnd.and(columnName(searchName),"like","%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
                cnd.orderBy(columnName(pageOrderName), PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order, used unless both order parameters are given: state, then
                // u.syrUnionSortCode.
                cnd.asc("xx.state");
                cnd.asc("u.syrUnionSortCode");
            }
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Returns all rows at exactly state 60, across every year and unpaged, joined with sys_user so
     * bgphone is included.
     */
    @At
    public Object noSetPageData() {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.bgphone,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email \n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN sys_user u ON u.id = xx.userid $condition");
            Cnd cnd = Cnd.NEW();
            cnd.and("xx.state","=" ,60);
            sql.setCondition(cnd);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.error();
        }
    }

    /**
     * No try/catch here, so any failure propagates out of the action instead of becoming
     * Result.error().
     */
    @At
    public Object doHandle(@Param("::data") List<Syr_xx> xxList) {
        // Wraps the whole loop in one transaction; an exception on any element rolls back the
        // database updates made for every element.
        Trans.exec(() -> {
            for (Syr_xx xx : xxList){
                xx.setState(70);
                baseService.updateIgnoreNull(xx);
                // Re-reads the saved row, so the owner's userid comes from the database rather
                // than from the posted element.
                Syr_xx syr_xx = baseService.dao().fetch(Syr_xx.class,xx.getId());
                Sys_user sysUser = baseService.dao().fetch(Sys_user.class, Cnd.where("id","=",syr_xx.getUserid()));
                String msg = "“%s”老师您好！“三育人”中期检查提醒通知：请您在%s至%s时间段内到智慧工会三育人系统进行填报！";
                // Fills in the owner's username and the zqtbtxsj and zqtbjzsj values from the
                // posted element, not from the re-read row.
                msg = String.format(msg,sysUser.getUsername(),xx.getZqtbtxsj(),xx.getZqtbjzsj());
                // Addressed by loginname, not username.
                sendMsg.send(sysUser.getLoginname(), msg);
            }
        });
        return Result.success();
    }
}
