/*
 * Backs an admin page that keeps syr_pw rows, each tied to a sys_user through userid and
 * optionally placed in a named group. Listing joins each row with its user, the user's unit and a
 * count of syr_xx_lxps rows whose pwid is that user, filtered by keyword and group. Adding a row
 * also grants the user the fixed role SYR_PW_ROLE_ID, and deleting one revokes it, each inside a
 * transaction, and both then drop that user's cached data through SysUserService. Editing touches
 * only the syr_pw row, and a separate lookup feeds the group picker with the distinct group names.
 */
package io.v.nutz.syr.controller.basic;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.syr.model.Syr_pw;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

@IocBean
@At("/platform/syr/basic/pwgl")
@Ok("json:full")
public class SyrPwglController {
    private static final String SYR_PW_ROLE_ID = "001078f4a0564b19bef04fb02fd2bea7";

    /**
     * Accepts one identifier or one qualified identifier such as u.username, so a client-supplied
     * column name can be placed into ORDER BY; input with spaces, quotes or a second dot, for
     * example "u.a.b", fails.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    /**
     * Returns false for null, so an absent request parameter simply skips sorting.
     */
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    @Inject
    private SimpleService simpleService;

    @Inject
    private Dao dao;

    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/syr/basic/pwgl.html")
    @RequiresPermissions("syr.basic.pwgl")
    public void index() {
    }

    // 按姓名或登录名查询用户（最多 10 条）
    @At("/queryUser/?")
    @ViReturn
    @RequiresAuthentication
    public Object queryUser(String query) {
        // The path segment becomes query; limit 0,10 caps the answer at ten rows, each a map
        // holding id, username and loginname.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username,\n" +
                "\tu.loginname\n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "$condition\n" +
                "limit 0,10\n");
        Cnd cnd = Cnd.NEW();
        // Both LIKE tests sit in one OR group, so a user matches when either the display name or
        // the login name fits.
        cnd.and(new SqlExpressionGroup().orLike("u.username", query).orLike("u.loginname", query));
        sql.setCondition(cnd);
        // setCondition must run before toString, because the rendered text, with $condition filled
        // in, is what gets executed.
        return Daos.query(dao, sql.toString(), Sqls.callback.maps());
    }

    // 评委数据
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm, String keyword, String groupName) {
        // The LEFT JOINs keep syr_pw rows whose user or unit is missing; those columns then come
        // back null, and xxnum is counted per reviewer user id.
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tpw.*,\n" +
                        "\tu.username,\n" +
                        "\tu.loginname,\n" +
                        "\tu.position zw,\n" +
                        "\tu.jobTitle zc,\n" +
                        "\tdw.NAME AS dwname,\n" +
                        "\t( SELECT COUNT( 1 ) FROM syr_xx_lxps WHERE pwid = pw.userid ) xxnum\n" +
                        "FROM\n" +
                        "\tsyr_pw pw\n" +
                        "\tLEFT JOIN sys_user u ON u.id = pw.userid\n" +
                        "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                        "$condition\n");
        Cnd cnd = Cnd.NEW();
        if (StrUtil.isNotBlank(keyword)) {
            cnd.and(new SqlExpressionGroup()
                    .orLike("u.username", keyword)
                    .orLike("u.loginname", keyword)
            );
        }
        // andEX adds the clause only when groupName has a value, so an empty group filter lists
        // every group.
        cnd.andEX("pw.groupName", "=", groupName);
        // Sorting is applied only when both the column and the direction are given and the column
        // passes the identifier pattern; otherwise no ORDER BY is added.
        if (StrUtil.isAllNotBlank(pageForm.getPageOrderName(), pageForm.getPageOrderBy()) && isColumnName(pageForm.getPageOrderName()))
            cnd.orderBy(pageForm.getPageOrderName(), PageUtil.getOrder(pageForm.getPageOrderBy()));
        sql.setCondition(cnd);
        return simpleService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("syr.basic.pwgl")
    @SLog(tag = "三育人", msg = "添加评委", param = true, result = true)
    public Object doAdd(Syr_pw syr_pw) {
        // The syr_pw insert and the role link insert commit or roll back together; createTime is
        // stamped on the server, not taken from the form.
        Trans.exec(() -> {
            syr_pw.setCreateTime(DateUtil.getDateTime());
            dao.insert(syr_pw);
            // 增加角色
            Sys_user_role userRole = new Sys_user_role();
            userRole.setUserId(syr_pw.getUserid());
            userRole.setRoleId(SYR_PW_ROLE_ID);
            dao.insert(userRole);

            // Runs after both inserts so the cached user entry is dropped once the new role is in
            // place.
            sysUserService.deleteCache(syr_pw.getUserid());
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("syr.basic.pwgl")
    @SLog(tag = "三育人", msg = "编辑评委", param = true, result = true)
    public Object doEdit(Syr_pw syr_pw) {
        // Only non-null fields of the bound object are written, so a form that omits a field
        // leaves that column unchanged.
        dao.updateIgnoreNull(syr_pw);
        return null;
    }

    @At("/doDelete/?")
    @ViReturn
    @RequiresPermissions("syr.basic.pwgl")
    @SLog(tag = "三育人", msg = "删除评委", param = true, result = true)
    public Object doDelete(String id) {
        // The row is read before the transaction to learn its userid, which the role removal and
        // the cache clearing both need.
        Syr_pw pw = dao.fetch(Syr_pw.class, id);
        Trans.exec(() -> {
            // Removes only this user's link to SYR_PW_ROLE_ID; any other roles the user holds
            // stay.
            dao.clear(Sys_user_role.class, Cnd.where("userid", "=", pw.getUserid()).and("roleid", "=", SYR_PW_ROLE_ID));
            dao.clear(Syr_pw.class, Cnd.where("id", "=", id));
        });
        // Runs after the transaction has committed, so the cache is cleared only once both
        // deletions are done.
        sysUserService.deleteCache(pw.getUserid());
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getGroupNameOptions() {
        // GROUP BY returns each non-null name once in sorted order, and the stream reduces the
        // maps to plain strings, for example ["A", "B"].
        Sql sql = Sqls.create("SELECT groupName FROM `syr_pw` WHERE groupName is not null GROUP BY groupName ORDER BY groupName");
        List<NutMap> list = (List<NutMap>) Daos.query(dao, sql.toString(), Sqls.callback.maps());
        return list.stream().map(v -> v.getString("groupName")).collect(Collectors.toList());
    }
}
