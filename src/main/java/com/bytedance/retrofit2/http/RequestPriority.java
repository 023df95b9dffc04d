/*
 * Annotation placed on methods that holds one integer and stays readable through reflection at
 * runtime.
 */
package com.bytedance.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestPriority {

    // Set to 3 when not given, and because the member is named value it can be written as
    // @RequestPriority(n).
    int value() default 3;
}
