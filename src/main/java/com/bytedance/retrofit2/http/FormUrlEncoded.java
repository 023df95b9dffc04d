/*
 * Annotation placed on methods that holds one boolean option and stays readable through reflection
 * at runtime.
 */
package com.bytedance.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documented, so it shows up in the generated Javadoc of annotated methods.
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FormUrlEncoded {

    /**
     * 标记PostMethod 的form是否也要做record
     */
    boolean enableRecord() default false;
}
