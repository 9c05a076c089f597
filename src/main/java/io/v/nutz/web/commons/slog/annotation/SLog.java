package io.v.nutz.web.commons.slog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 记录操作日志：标签、内容，param/result 为 true 时同时记录参数、返回值（由 SLogAopMaker 生效）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SLog {
    /**
     * This label is placed in brackets at the start of the log line.
     */
    String tag();

    String msg() default "";

    /**
     * When true, the method's arguments are logged as compact JSON.
     */
    boolean param() default false;

    /**
     * When true, the return value is logged as compact JSON.
     */
    boolean result() default false;
}
