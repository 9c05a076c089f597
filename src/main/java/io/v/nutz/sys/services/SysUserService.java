/*
 * Drops a user's cached authorization data from every realm, so that role changes apply on the
 * next permission check.
 */
package io.v.nutz.sys.services;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysUserService {

    // 清除该用户缓存的角色与权限（realm 以用户 id 为缓存键），角色变更即时生效
    public void deleteCache(String userId) {
        // The cast needs a security manager that keeps realms; any other manager type throws
        // ClassCastException here.
        for (Realm realm : ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms()) {
            // Realms that do not authorize, or that have caching turned off, yield null and are
            // skipped.
            Cache<Object, ?> cache = realm instanceof AuthorizingRealm ? ((AuthorizingRealm) realm).getAuthorizationCache() : null;
            if (cache != null)
                cache.remove(userId);
        }
    }
}
