/*
 * Builds the interceptor behind @SLog. It runs the method, then writes one info line with the tag,
 * the message, the current user id and, when the flags ask for them, the arguments and the result
 * as compact JSON.
 */
package io.v.nutz.web.commons.slog.annotation;

import io.v.nutz.web.commons.utils.ShiroUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_slog")
public class SLogAopMaker extends SimpleAopMaker<SLog> {
    private static final Log log = Logs.get();

    public List<? extends MethodInterceptor> makeIt(SLog slog, Method method, Ioc ioc) {
        return Collections.singletonList((MethodInterceptor) chain -> {
            // Logging comes after the call, so a method that throws leaves no line. For example,
            // with tag pw, msg add and both flags off, the line reads [pw] add, user=t1.
            chain.doChain();
            log.infof("[%s] %s, user=%s%s%s", slog.tag(), slog.msg(), ShiroUtil.getUserId(),
                    slog.param() ? ", param=" + Json.toJson(chain.getArgs(), JsonFormat.compact()) : "",
                    slog.result() ? ", result=" + Json.toJson(chain.getReturn(), JsonFormat.compact()) : "");
        });
    }
}
