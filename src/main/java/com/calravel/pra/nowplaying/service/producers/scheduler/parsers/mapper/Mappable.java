package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field a station's metadata mapping can fill; the mapping key is the value, or the field name
 * when the value is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Mappable {
  String value() default "";
}
