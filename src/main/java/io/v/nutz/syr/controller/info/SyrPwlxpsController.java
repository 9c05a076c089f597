/*
 * Serves the reviewer pages. Reviewers see projects in syr_xx that are assigned to them through
 * rows in syr_xx_lxps, and they record a verdict on each one. pageData pages the projects: a
 * sysadmin filters by project state around 40, and every other user sees only the projects that
 * have an assignment row for their own id. doHandle records the caller's verdict once. In the same
 * transaction it moves the project to state 50 as soon as every assignment row has a non-null
 * isjylx. doEdit rewrites a verdict only while the project is still at state 40. Search and sort
 * column names from the request pass through isColumnName before they reach SQL.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.model.Syr_xx_lxps;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@At("/platfotm/syr/info/pwlxps")
@Ok("json:full")
public class SyrPwlxpsController {
    @Inject
    private BaseService baseService;
    @Inject
    private Dao dao;

    /**
     * Accepts one identifier, or one identifier qualified by a single dot, such as "state" or
     * "xx.xmmc". It rejects spaces, quotes, parentheses and a second dot, so "u.name desc" and
     * "a.b.c" both fail. It gates request-supplied names before they are written into the SQL
     * text.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @At("")
    @Ok("beetl:/platform/syr/info/pwlxps.html")
    @RequiresPermissions("syr.info.pwlxps")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(Integer year,String isAudit, Integer pageNumber,
                           Integer pageSize,
                           String pageOrderName,
                           String pageOrderBy,String xmmc
            ,String unionid  ,String unitid ,String searchName,String searchKeyword){
        try{
            // isps counts the caller's recorded verdicts on each project: it is 0 while isjylx is
            // still null and 1 or more once a verdict is set. $condition is filled by the Cnd
            // built below, including its ordering.
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.id,\n" +
                    "    xx.xmmc,\n" +
                    "    xx.sbrq,\n" +
                    "    xx.dwname,\n" +
                    "    xx.ghname,\n" +
                    "    xx.zwzc,\n" +
                    "    xx.state,\n" +
                    "\tstate.name as statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email,\n" +
                    "\t(select count(1) from syr_xx_lxps where xmid = xx.id and pwid = @userid and isjylx is not null) as isps\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state on state.id = xx.state\n" +
                    "\tLEFT JOIN user u ON u.id = xx.userid\n$condition\n")
                    .setParam("userid", ShiroUtil.getPrincipalProperty("id"));

            Cnd cnd = Cnd.NEW();
            // The EX variants drop a clause when its value is null or blank, so each of these
            // filters is optional. For example, year = null adds no YEAR(sbrq) test.
            cnd.andEX("YEAR(xx.sbrq)", "=", year);
            cnd.and(Cnd.likeEX("xx.xmmc",xmmc));
            cnd.andEX("xx.ghid","=",unionid);
            cnd.andEX("xx.dwid","=",unitid);
            // When searchName is not a plain column name, searchKeyword is ignored entirely.
            if (isColumnName(searchName)) {
                cnd.and(Cnd.likeEX(searchName,searchKeyword));
            }
            // For admins the filter is on state alone. isAudit "true" gives state > 40, "false"
            // gives state = 40, and any other value adds no state filter.
            if(ShiroUtil.hasRole("sysadmin")){
                if("true".equals(isAudit)){
                    cnd.and("xx.state",">",40);
                }else if("false".equals(isAudit)){
                    cnd.and("xx.state","=",40);
                }
            }else{
                // Non-admins are limited to projects where they have an assignment row. "true"
                // keeps the rows where they already gave a verdict, "false" keeps the rows still
                // open, and any other value keeps all their assignments.
                if("true".equals(isAudit)){
                    Sql ysSql = Sqls.create("select xmid from syr_xx_lxps where pwid = @userid AND isjylx is not null");
                    ysSql.setParam("userid",ShiroUtil.getPrincipalProperty("id"));
                    cnd.and("xx.id","in",ysSql);
                }else if("false".equals(isAudit)){
                    Sql wsSql = Sqls.create("select xmid from syr_xx_lxps where pwid = @userid AND isjylx is null");
                    wsSql.setParam("userid",ShiroUtil.getPrincipalProperty("id"));
                    cnd.and("xx.id","in",wsSql);
                }else{
                    Sql allSql = Sqls.create("select xmid from syr_xx_lxps where pwid = @userid");
                    allSql.setParam("userid",ShiroUtil.getPrincipalProperty("id"));
                    cnd.and("xx.id","in",allSql);
                }
            }
            // A custom order needs both a valid column and a non-blank direction. Otherwise rows
            // are ordered by union sort code, then by state.
            if (isColumnName(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                cnd.asc("u.syrUnionSortCode").asc("xx.state");
            }
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber,pageSize,sql);
            return Result.success().addData(pagination);
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Lists the reviewers of one project who have not yet given a verdict (isjylx is null), with
     * each reviewer's id, username and login name.
     */
    @At
    public Object getWpsPwList(String xmid){
        try{
            Sql sql = Sqls.create("SELECT\n" +
                    "\tps.pwid AS userid,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname \n" +
                    "FROM\n" +
                    "\tsyr_xx_lxps ps\n" +
                    "\tLEFT JOIN sys_user u ON u.id = ps.pwid \n" +
                    "WHERE\n" +
                    "\txmid = @xmid \n" +
                    "\tAND isjylx IS NULL");
            sql.setParam("xmid",xmid);
            List list =  baseService.list(sql);
            return Result.success().addData(list);
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doHandle(Syr_xx_lxps lxps){
        // For non-admins the pwid from the request is replaced by their own user id, so they can
        // only write their own row. Admins keep the pwid they submitted.
        if (!ShiroUtil.hasRole("sysadmin")) {
            lxps.setPwid(ShiroUtil.getUserId());
        }
        // A row whose isjylx is already set counts as reviewed, so a second submission for the
        // same project and reviewer is rejected with an error message.
        int count = baseService.count("syr_xx_lxps",Cnd.where("xmid","=",lxps.getXmid()).and("pwid","=",lxps.getPwid())
                .and("isjylx","is not",null));
        if(count > 0){
            return Result.error().addMsg("已经评审完毕");
        }
        // The update and the completion counts run in one transaction, so the counts already
        // include the row just written.
        Trans.exec(()->{

            lxps.setPssj(DateUtil.getDateTime());
            // isjylx is unboxed here, so it must be present. A level is kept only for a yes
            // verdict; a no verdict clears lxlevel.
            if(!lxps.getIsjylx()){
                lxps.setLxlevel(null);
            }
            // Only the row for this project and reviewer is changed. If no such row exists,
            // nothing is updated, but the completion check below still runs.
            Cnd upCnd = Cnd.where("xmid","=",lxps.getXmid()).and("pwid","=",lxps.getPwid());
            Chain chain = Chain.make("isjylx",lxps.getIsjylx());
            chain.add("pssj",DateUtil.getDateTime());
            chain.add("lxlevel",lxps.getLxlevel());
            chain.add("psyj",lxps.getPsyj());
            chain.add("pwlxqz",lxps.getPwlxqz());
            baseService.update("syr_xx_lxps",chain,upCnd);
            int pwNum = baseService.count("syr_xx_lxps",Cnd.where("xmid","=",lxps.getXmid()));
            int hasLxPwNum = baseService.count("syr_xx_lxps",Cnd.where("xmid","=",lxps.getXmid())
                    .and("isjylx","is not",null));
            // Example: 3 assignment rows with 3 verdicts moves the project to 50, while 3 rows
            // with 2 verdicts leaves the state unchanged. With no assignment rows both counts are
            // 0, so the state is still set to 50.
            if(pwNum == hasLxPwNum){
                baseService.update("syr_xx",Chain.make("state",50),Cnd.where("id","=",lxps.getXmid()));
            }
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doEdit(Syr_xx_lxps lxps) {
        if (!ShiroUtil.hasRole("sysadmin")) {
            lxps.setPwid(ShiroUtil.getUserId());
        }
        // Edits are allowed only while the project is at state 40. Once all verdicts have moved it
        // to 50, the same finished message is returned.
        if (baseService.count("syr_xx", Cnd.where("id", "=", lxps.getXmid()).and("state", "=", 40)) == 0) {
            return Result.error().addMsg("已经评审完毕");
        }
        // Unlike doHandle, this does not check for an earlier verdict, so it overwrites one. It
        // writes through dao with no Trans block.
        Chain chain = Chain.make("isjylx", lxps.getIsjylx());

        // isjylx is unboxed here as well. lxlevel is stored only for a yes verdict and is set to
        // null otherwise.
        if (!lxps.getIsjylx()) {
            chain.add("lxlevel", null);
        } else {
            chain.add("lxlevel", lxps.getLxlevel());
        }

        chain.add("pssj", DateUtil.getDateTime());
        chain.add("psyj", lxps.getPsyj());
        chain.add("pwlxqz", lxps.getPwlxqz());

        // If no row matches this project and reviewer, nothing changes and null is still returned.
        dao.update("syr_xx_lxps", chain,
                Cnd.where("xmid", "=", lxps.getXmid())
                        .and("pwid", "=", lxps.getPwid())
        );
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getLxpsInfo(String xmId, String pwId) {
        // Returns the single assignment row for the given project and reviewer ids as supplied, or
        // null when there is none.
        return dao.fetch(Syr_xx_lxps.class, Cnd.where("xmid",
                "=", xmId).and("pwid", "=", pwId));
    }

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
