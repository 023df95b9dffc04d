/*
 * Annotation for a single method parameter that holds one integer level and stays readable through
 * reflection at runtime.
 */
package com.bytedance.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface AddCommonParam {

    // Defaults to zero when not given.
    int level() default 0;
}
