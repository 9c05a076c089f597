/*
 * Serves a paged JSON listing of syr_xx rows, joined with their state name and the owning user's
 * contact fields, and an action that stamps the current user's name and today's date onto one row.
 * pageData turns the optional request filters into a Cnd, and BaseService.listPage puts it in
 * place of the $condition placeholder in the raw SQL. Users without the sysadmin role see only
 * rows whose ghid is one of their unionids under a fixed role. The listing starts at state 20, the
 * state SysMyKtController.doEdit writes.
 */
package io.v.nutz.syr.controller.info;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.model.Syr_xx;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platfotm/syr/info/yjsh")
@Ok("json:full")
public class SyrYjshController {

    /**
     * Compared with sys_user_role.roleid in the pageData subquery to find the unionid values
     * linked to the current user.
     */
    static final String FGH_ADMIN_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/syr/info/yjsh.html")
    @RequiresPermissions("syr.info.yjsh")
    public void index() {
    }

    /**
     * Accepts only plain or dotted identifiers, such as "xx.xmmc". Spaces, quotes and operators
     * are refused, so "xx.xmmc desc" throws, and the catch in pageData turns that into
     * Result.error().
     */
    private static String columnName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
            throw new IllegalArgumentException("invalid column name");
        }
        return name;
    }

    @At
    public Object pageData(Integer year,String isAudit, Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc, String searchName, String searchKeyword,String unionid,String unitid) {
        try {
            Sql sql= Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tstate.NAME AS statename,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.sex,\n" +
                    "\tu.email\n" +
                    "FROM\n" +
                    "\tsyr_xx xx\n" +
                    "\tLEFT JOIN syr_state state ON state.id = xx.state\n" +
                    "\tLEFT JOIN user u ON u.id = xx.userid\n" +
                    "$condition\n");
            Cnd cnd = Cnd.NEW();
            // Sysadmins skip this restriction and see rows for every ghid.
            if(!ShiroUtil.hasRole("sysadmin")){
                cnd.and(new Static("xx.ghid in (select unionid from sys_user_role where roleid = '"+FGH_ADMIN_ROLE_ID+"' and userid = '"+ ShiroUtil.getPrincipalProperty("id")+"')"));
            }
            // andEX drops the clause when year is null, so with no year the rows of all years are
            // returned.
            cnd.andEX("YEAR(xx.sbrq)", "=", year);
            if (Strings.isNotBlank(xmmc)) {
                cnd.and("xx.xmmc", "like", "%" + xmmc + "%");
            }
            if(Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)){
                cnd.and(columnName(searchName),"like","%" + searchKeyword + "%");
            }
            if(Strings.isNotBlank(unionid)){
                cnd.and("xx.ghid","=",unionid);
            }
            if(Strings.isNotBlank(unitid)){
                cnd.and("xx.dwid","=",unitid);
            }
            // isAudit "true" gives state > 20, "false" gives state = 20, and any other value,
            // including null, gives state >= 20.
            cnd.and("xx.state","true".equals(isAudit)?">":"false".equals(isAudit)?"=":">=", 20);
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
                cnd.orderBy(columnName(pageOrderName), PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order when either order parameter is blank; syrUnionSortCode is
                // unqualified, so the database resolves it against the joined tables.
                cnd.asc("syrUnionSortCode").asc("xx.state");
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
     * Writes the current username and date into stbmghfzr and stbmghshsj. updateIgnoreNull writes
     * only the non-null fields of the bound object, so the state changes only if the request sends
     * one.
     */
    @At
    @RequiresPermissions("syr.info.yjsh")
    public Object doHandle(Syr_xx xx) {
        try {
            xx.setStbmghfzr((String) ShiroUtil.getPrincipalProperty("username"));
            xx.setStbmghshsj(DateUtil.getDate());
            baseService.updateIgnoreNull(xx);
            return Result.success();
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.error();
        }
    }
}
