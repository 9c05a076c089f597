/*
 * Stand-in for the platform's sign-in, which is not part of this code: a Shiro realm that signs a
 * sys_user in by loginname and password (SHA-256 hex), its principal the Sys_user with the union of
 * its unit; its roles the sys_role codes of its sys_user_role rows, its permissions those of the
 * menus its roles are granted. The realm caches them under the user id (see SysUserService).
 */
package io.v.nutz.login;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;

import java.util.HashSet;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class LoginRealm extends AuthorizingRealm {
    @Inject
    private Dao dao;

    public LoginRealm() {
        setCredentialsMatcher(new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername()));
        if (user == null)
            throw new UnknownAccountException();
        Record unit = dao.fetch("sys_unit", Cnd.where("id", "=", user.getUnitid()));
        if (unit != null)
            user.setUnion(dao.fetch(Sys_union.class, unit.getString("unionid")));
        return new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userId = ((Sys_user) principals.getPrimaryPrincipal()).getId();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(new HashSet<>(strs(
                "select distinct r.code from sys_role r join sys_user_role ur on ur.roleId = r.id where ur.userId = @id", userId)));
        info.addStringPermissions(strs("select distinct m.permission from sys_menu m join sys_role_menu rm on rm.menuId = m.id"
                + " join sys_user_role ur on ur.roleId = rm.roleId where ur.userId = @id", userId));
        return info;
    }

    protected Object getAuthorizationCacheKey(PrincipalCollection principals) {
        return ((Sys_user) principals.getPrimaryPrincipal()).getId();
    }

    private java.util.List<String> strs(String sql, String userId) {
        Sql s = Sqls.create(sql).setParam("id", userId).setCallback(Sqls.callback.strs());
        dao.execute(s);
        return s.getList(String.class);
    }
}
