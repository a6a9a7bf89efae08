package kd.bos.logorm.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an API with the callers it is meant for, and a hint for everyone else.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ApiCallerHint {

    // scope has no default, so every use must name one.
    CallerScope scope();

    // Left empty when a use gives no tips.
    String tips() default "";

    enum CallerScope {
        /**
         * 仅供内部调用
         */
        INNER
    }
}
