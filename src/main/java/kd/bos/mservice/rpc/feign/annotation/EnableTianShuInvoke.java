/*
 * A type-level flag kept at runtime so code can read it by reflection; value is true unless it is
 * set to false.
 */
package kd.bos.mservice.rpc.feign.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc 是否需要开启network调用(非bos 的service调用bos的service使用)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface EnableTianShuInvoke {
    boolean value() default true;
}
