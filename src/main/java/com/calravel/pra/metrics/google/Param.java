package com.calravel.pra.metrics.google;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an event parameter: on a public field of a params object (an empty value means the field
 * name) or on a parameter of an {@link Event} method (a value is required there).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Param {
    String value() default "";
}
