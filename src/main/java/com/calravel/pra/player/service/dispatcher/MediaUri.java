package com.calravel.pra.player.service.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Media ID path template of an API method, relative to the dispatcher's base URI: "*" is a String
 * argument and "#" an Integer argument, e.g. "station/#".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MediaUri {
    String value();

    /**
     * Binds a parameter to a query parameter of the media ID.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Query {
        String value();
    }
}
