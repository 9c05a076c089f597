/*
 * Reads the roles of the current Shiro subject and the fields of its principal.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;

/**
 * 当前登录用户（Shiro Subject，其 principal 为 Sys_user）的角色与属性
 */
public class ShiroUtil {

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    /**
     * Returns true on the first role the subject holds; passing no roles gives false.
     */
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        for (String role : roles) {
            if (subject.hasRole(role))
                return true;
        }
        return false;
    }

    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // With no principal, as before sign-in, this returns null, so getUserId is null for a
        // guest.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static String getUserId() {
        return (String) getPrincipalProperty("id");
    }
}
