package com.calravel.rbm.impl;

import com.calravel.rbm.RbmApi;

import java.util.Locale;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a media type name (MP3, AAC, WMA, REAL, VIDEO) in any case; unknown names give null.
 */
public class MediaTypeConverter implements Converter<RbmApi.MediaType> {

    @Override
    public RbmApi.MediaType read(InputNode node) throws Exception {
        final String value = node.getValue();
        if (value == null) return null;
        try {
            return RbmApi.MediaType.valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void write(OutputNode node, RbmApi.MediaType value) {
        node.setValue(value.name());
    }
}
