/*
 * Serves a paged search over syr_xx records, each joined with its state name and the submitting
 * user's contact fields. Every query requires state above 10 and may narrow by submission year,
 * project name, union, unit and one caller-named column. Users holding role H04 but neither
 * sysadmin nor A06 see only the unions returned by UnionUnitUtil. The request sets the sort when
 * its column passes the identifier pattern; otherwise a fixed order applies.
 */
package io.v.nutz.syr.controller.cxtj;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.syr.UnionUnitUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/syr/cxtj/dgncx")
@Ok("json:full")
public class SyrDgncxController {
    /**
     * Matches a plain or table-qualified identifier, for example xx.xmmc, so only such names reach
     * the column slot of LIKE or ORDER BY.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    @Inject
    private UnionUnitUtil unionUnitUtil;

    @At("")
    @Ok("beetl:/platform/syr/cxtj/dgncx.html")
    @RequiresPermissions("syr.cxtj.dgncx")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(Integer year, Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String xmmc, String unionid, String unitid, String searchName, String searchKeyword) {
        Sql sql = Sqls.create("SELECT\n" +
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
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        // andEX skips the clause when year is null, so no year means every year; otherwise it
        // compares the year part of sbrq.
        cnd.andEX("YEAR(xx.sbrq)", "=", year);
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06")) && ShiroUtil.hasRole("H04")) { //非管理员的 H04 角色只查所辖工会的数据
            // The union list comes from UnionUnitUtil and limits these users to records whose ghid
            // is in it.
            cnd.and("xx.ghid", "in", unionUnitUtil.getUnionList());
        }
        if (StrUtil.isNotBlank(xmmc)) {
            cnd.where().andLike("xx.xmmc", xmmc);
        }
        cnd.andEX("xx.ghid", "=", unionid);
        cnd.andEX("xx.dwid", "=", unitid);
        // searchName goes in as a column name only after the pattern check, while searchKeyword is
        // used as the LIKE value.
        if (StrUtil.isNotBlank(searchName) && StrUtil.isNotBlank(searchKeyword) && isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        // Added on every call, so records with state 10 or lower never appear here.
        cnd.and("xx.state", ">", 10);
        if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName))
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        else
            cnd.asc("u.syrUnionSortCode").desc("xx.sbrq").desc("xx.state");
        sql.setCondition(cnd);
        return baseService.listPage(pageNumber, pageSize, sql);
    }
}
