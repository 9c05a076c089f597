/*
 * Manages a user's own syr_xx records: a paged listing, an edit that also updates the owner's
 * sys_user contact fields, and a delete that removes the record, its rows in four related tables
 * and the FTP files that its syr_xx_yjsjcg rows point to. For users without the sysadmin role, the
 * listing and both writes are limited to rows whose userid is the current user. doEdit and
 * doDelete run in READ_COMMITTED transactions and rethrow failures, so errors answer HTTP 500. An
 * edit resets state to 20, the level SyrYjshController lists from.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platfotm/syr/info/mykt")
@Ok("json:full")
public class SysMyKtController {

    @Inject
    private BaseService baseService;

    /**
     * Used only by doDelete, to remove stored files by their path.
     */
    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/syr/info/mykt.html")
    @RequiresPermissions("syr.info.mykt")
    public void index() {
    }

    private static String columnName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
            throw new IllegalArgumentException("invalid column name");
        }
        return name;
    }

    @At
    public Object pageData(Integer year,Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc, String searchName, String searchKeyword) {
        try {
            Sql sql= Sqls.create("SELECT\n" +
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
            // Non-sysadmins see only rows they own; sysadmins see all rows.
            if(!ShiroUtil.hasRole("sysadmin")){
                cnd.and("xx.userid","=",ShiroUtil.getPrincipalProperty("id"));
            }
            // andEX ignores a null year, so every year is listed.
            cnd.andEX("YEAR(xx.sbrq)","=",year);
            if(Strings.isNotBlank(xmmc)){
                cnd.and("xx.xmmc","like","%" + xmmc + "%");
            }
            if(Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)){
                cnd.and(columnName(searchName),"like","%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
                cnd.orderBy(columnName(pageOrderName), PageUtil.getOrder(pageOrderBy));
            } else {
                // Without both order parameters, the newest sbrq comes first.
                cnd.orderBy("xx.sbrq","desc");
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
     * The ownership check runs before any write. Example: user A posts the id of B's row; userid
     * is replaced with A, the count is 0, and the method returns Result.error() without touching
     * either table.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @Fail("http:500")
    public Object doEdit(Syr_xx xx,String birthday,String bgphone ,String mobile,String email) {
        try {
            if (!ShiroUtil.hasRole("sysadmin")) {
                // Replaces any posted userid, so non-sysadmins can only target rows they own.
                // Sysadmins keep the posted userid, which must still match the row.
                xx.setUserid(ShiroUtil.getUserId());
            }
            if (baseService.count("syr_xx", Cnd.where("id", "=", xx.getId()).and("userid", "=", xx.getUserid())) == 0) {
                return Result.error();
            }
            // Every successful edit sends the row back to state 20, whatever its state was before.
            xx.setState(20);
            baseService.update("syr_xx", Chain.from(xx),Cnd.where("id","=",xx.getId()));
            Chain userChain = Chain.make("birthday",birthday).add("bgphone",bgphone).add("mobile",mobile).add("email",email);
            // The contact fields go to the sys_user row keyed by the userid that was just checked
            // against the record.
            baseService.update("sys_user",userChain,Cnd.where("id","=",xx.getUserid()));
            return Result.success();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrowing as a runtime exception lets the transaction aspect roll back both
            // updates, and @Fail then answers HTTP 500.
            throw Lang.wrapThrow(ex);
        }
    }

    /**
     * Deletes the record, its syr_xx_lxps, syr_xx_jtps, syr_xx_jtbgs and syr_xx_yjsjcg rows, and
     * the FTP files those yjsjcg rows reference, all in one READ_COMMITTED transaction.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @Fail("http:500")
    public Object doDelete(String id) {
        try {
            // Sysadmins bypass the ownership count; for others, an id they do not own returns
            // Result.error() before anything is deleted.
            if (!ShiroUtil.hasRole("sysadmin") && baseService.count("syr_xx", Cnd.where("id", "=", id).and("userid", "=", ShiroUtil.getUserId())) == 0) {
                return Result.error();
            }
            //删除项目信息
            baseService.dao().clear("syr_xx",Cnd.where("id","=",id));
            //同时删除关联记录
            baseService.dao().clear("syr_xx_lxps",Cnd.where("xmid","=",id));
            baseService.dao().clear("syr_xx_jtps",Cnd.where("xmid","=",id));
            baseService.dao().clear("syr_xx_jtbgs",Cnd.where("xmid","=",id));
            //先删ftp的文件
            List<Record> recordList = baseService.dao().query("syr_xx_yjsjcg",Cnd.where("xmid","=",id));
            for (Record record : recordList){
                String filepath = record.getString("filepath");
                // FTP deletions are outside the database transaction, so a later failure rolls
                // back the table changes but not files already removed.
                ftpService.delete(filepath);
            }
            baseService.dao().clear("syr_xx_yjsjcg",Cnd.where("xmid","=",id));
            return Result.success();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw Lang.wrapThrow(ex);
        }
    }

}
