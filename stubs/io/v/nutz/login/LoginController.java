/*
 * Stand-in for the platform's sign-in, which is not part of this code: signs a user in by
 * loginname and password (LoginRealm) and out again.
 */
package io.v.nutz.login;

import cn.wizzer.framework.base.Result;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

@IocBean
@At("/user")
@Ok("json:full")
public class LoginController {

    @At
    @POST
    public Object login(String loginname, String password) {
        try {
            SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
            return Result.success();
        } catch (AuthenticationException e) {
            return Result.error().addMsg("用户名或密码错误");
        }
    }

    @At
    public Object logout() {
        SecurityUtils.getSubject().logout();
        return Result.success();
    }
}
