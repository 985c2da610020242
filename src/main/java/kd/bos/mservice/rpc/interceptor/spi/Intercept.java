package kd.bos.mservice.rpc.interceptor.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface Intercept {

    // Order given to SPI classes without this annotation, so they sort after annotated ones with
    // smaller orders.
    int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

    /**
     * Get the order of the service. The lowest value has higher priority.
     *
     * @return the order
     */
    int order() default  0;

    /**
     * Get the group (role) of the service.
     *
     * @return the group
     */
    String group() default  "";
}
