/*
 * Supports the review step for projects at state 100. pageData lists projects at or beyond that
 * state together with the caller's own verdict. Unless the caller is sysadmin, the list is
 * restricted to projects where they have a syr_xx_jtps row. doHandle records a reviewer's first
 * verdict and, once every review row of the project has one, moves the project to state 110.
 * doEdit lets a verdict change while the project is still at 100, and getWpsPwList and getLxpsInfo
 * are lookups for pending reviewers and a syr_xx_lxps record.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.model.Syr_xx_jtps;
import io.v.nutz.syr.model.Syr_xx_lxps;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platfotm/syr/info/pwjtps")
@Ok("json:full")
public class SyrPwjtpsController {

    @Inject //自动通过类型，注入对应的bean
    private BaseService baseService;
    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/syr/info/pwjtps.html")
    @RequiresPermissions("syr.info.pwjtps")
    public void index() {

    }

    @At
    public Object pageData(Integer year, String isAudit, Integer pageNumber, Integer pageSize, String pageOrderName,
                           String pageOrderBy, String xmmc, String unionid, String unitid, String searchName, String searchKeyword) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email,\n" +
                    "\t(select ispass from syr_xx_jtps where xmid = xx.id and pwid = @userid limit 1) as isps\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN sys_user u ON u.id = xx.userid\n" +
                    "$condition\n").setParam("userid", ShiroUtil.getUserId());
            Cnd cnd = Cnd.NEW();
            cnd.andEX("YEAR(xx.sbrq)", "=", year);
            // Non-admins see only projects whose syr_xx_jtps rows name them as pwid.
            if (!ShiroUtil.hasAnyRoles("sysadmin")) {
                cnd.and("xx.id", "in", Sqls.create("select xmid from syr_xx_jtps where pwid = @userid").setParam("userid", ShiroUtil.getUserId()));
            }
            if (Strings.isNotBlank(xmmc)) {
                cnd.and("xx.xmmc", "like", "%" + xmmc + "%");
            }
            if (Strings.isNotBlank(unionid)) {
                cnd.and("xx.ghid", "=", unionid);
            }
            if (Strings.isNotBlank(unitid)) {
                cnd.and("xx.dwid", "=", unitid);
            }
            // 字段名直接拼入 SQL，只接受标识符形式
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[\\w.]+")) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            // Against 100: "false" lists exactly 100, "true" lists above 100, and any other value
            // lists both.
            cnd.and("xx.state", "true".equals(isAudit) ? ">" : "false".equals(isAudit) ? "=" : ">=", 100);
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[\\w.]+")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                cnd.asc("xx.state");
            }
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    public Object getWpsPwList(String xmid) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tps.pwid AS userid,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname \n" +
                    "FROM\n" +
                    "\tsyr_xx_jtps ps\n" +
                    "\tLEFT JOIN sys_user u ON u.id = ps.pwid \n" +
                    "WHERE\n" +
                    "\txmid = @xmid \n" +
                    "\tAND ispass IS NULL");
            // The query returns only rows whose ispass is still null, that is, reviewers of this
            // project who have not yet given a verdict.
            sql.setParam("xmid", xmid);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public synchronized Object doHandle(Syr_xx_jtps jtps) {
        try {
            // Only sysadmin may act for another reviewer; everyone else is forced to their own
            // user id whatever pwid was posted.
            if (!ShiroUtil.hasRole("sysadmin")) {
                jtps.setPwid(ShiroUtil.getUserId());
            }
            // A row whose ispass is already set means this reviewer has judged, so a repeat
            // submission is refused here; changes go through doEdit instead.
            int count = baseService.count("syr_xx_jtps", Cnd.where("xmid", "=", jtps.getXmid()).and("pwid", "=", jtps.getPwid()).and("ispass", "is not", null));
            if (count > 0) {
                return Result.error().addMsg("已经评审完毕");
            }
            jtps.setPssj(DateUtil.getDateTime());
            if (!jtps.isIspass()){
                jtps.setIsgood(false);
            }
            // Only this reviewer's row for the project is updated; if no row matches xmid and
            // pwid, nothing changes.
            Cnd upCnd = Cnd.where("xmid", "=", jtps.getXmid()).and("pwid", "=", jtps.getPwid());
            Chain chain = Chain.make("ispass", jtps.isIspass());
            chain.add("isgood", jtps.getIsgood());
            chain.add("psjy", jtps.getPsjy());
            chain.add("pssj", DateUtil.getDateTime());
            baseService.update("syr_xx_jtps", chain, upCnd);
            // Example: with three review rows, two of which already have verdicts, this update
            // makes hasLxPwNum 3, equal to pwNum, so the project moves to 110 and enters
            // SyrPsjgController's list.
            int pwNum = baseService.count("syr_xx_jtps", Cnd.where("xmid", "=", jtps.getXmid()));
            int hasLxPwNum = baseService.count("syr_xx_jtps", Cnd.where("xmid", "=", jtps.getXmid()).and("ispass", "is not", null));
            if (pwNum == hasLxPwNum) {
                baseService.update("syr_xx", Chain.make("state", 110), Cnd.where("id", "=", jtps.getXmid()));
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doEdit(Syr_xx_jtps jtps) {
        if (!ShiroUtil.hasRole("sysadmin")) {
            jtps.setPwid(ShiroUtil.getUserId());
        }
        // Edits are refused once the project is no longer at state 100. Unlike doHandle, this
        // method overwrites a verdict that was already given.
        if (baseService.count("syr_xx", Cnd.where("id", "=", jtps.getXmid()).and("state", "=", 100)) == 0) {
            return Result.error().addMsg("已经评审完毕");
        }
        Chain chain = Chain.make("ispass", jtps.isIspass());
        chain.add("isgood", jtps.getIsgood());
        chain.add("psjy", jtps.getPsjy());
        chain.add("pssj", DateUtil.getDateTime());
        // The row is matched on xmid and pwid as in doHandle, but the project state is not
        // recomputed here.
        dao.update("syr_xx_jtps", chain, Cnd.where("xmid", "=", jtps.getXmid()).and("pwid", "=", jtps.getPwid()));
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getLxpsInfo(String xmId, String pwId) {
        // Dao.fetch returns null when no syr_xx_lxps row matches both ids.
        return dao.fetch(Syr_xx_lxps.class, Cnd.where("xmid", "=", xmId).and("pwid", "=", pwId));
    }
}
