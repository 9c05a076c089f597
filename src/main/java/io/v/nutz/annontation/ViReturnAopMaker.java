/*
 * Builds the interceptor behind @ViReturn. After the annotated method runs, any return value that
 * is not already a Result is replaced by Result.success() carrying that value as data.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Nutz ioc picks up AOP makers by the $aop_ prefix on the bean name.
 */
@IocBean(name = "$aop_vireturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return Collections.singletonList((MethodInterceptor) chain -> {
            chain.doChain();
            Object re = chain.getReturn();
            // null and void returns also fail instanceof, so they become a success Result with
            // null data. An exception thrown from doChain skips this wrapping.
            if (!(re instanceof Result)) {
                chain.setReturnValue(Result.success().addData(re));
            }
        });
    }
}
