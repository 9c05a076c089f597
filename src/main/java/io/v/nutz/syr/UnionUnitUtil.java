/*
 * Lists the unions that the signed-in user administers, by reading sys_user_role rows for one
 * fixed role.
 */
package io.v.nutz.syr;

import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class UnionUnitUtil {
    private static final String FGH_ADMIN_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";

    @Inject
    private Dao dao;

    // 当前用户以部门工会管理员角色所辖的工会 id
    public List<String> getUnionList() {
        // The named @ parameters are bound, not spliced into the text. With nobody signed in,
        // userid is null and no row matches.
        Sql sql = Sqls.create("select unionid from sys_user_role where roleid = @roleid and userid = @userid")
                .setParam("roleid", FGH_ADMIN_ROLE_ID).setParam("userid", ShiroUtil.getUserId())
                .setCallback(Sqls.callback.strs());
        dao.execute(sql);
        // The list is empty when the user holds no such role. There is no distinct, so two rows
        // for one union return it twice.
        return sql.getList(String.class);
    }
}
