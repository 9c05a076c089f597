/*
 * Looks up a menu icon by its link, and the current user's union id, for callers that need either
 * one.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class Vi {
    @Inject
    private Dao dao;

    // 链接为 path 的菜单的图标
    public String getIconByPath(String path) {
        // fetch returns the first matching row or null, and no row gives a null icon.
        Record menu = dao.fetch("sys_menu", Cnd.where("href", "=", path));
        return menu == null ? null : menu.getString("icon");
    }

    // 当前登录用户所在工会的 id
    public static String getUnionId() {
        // This is null when nobody is signed in or when the signed-in user has no union set.
        Sys_union union = (Sys_union) ShiroUtil.getPrincipalProperty("union");
        return union == null ? null : union.getId();
    }
}
