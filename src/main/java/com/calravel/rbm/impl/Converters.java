/*
 * Maps strings sent by the server to Segment's Navigation and DisplayMethod enums. Each string is
 * trimmed and compared, ignoring case, with the @SerializedName value of every constant. When
 * nothing matches, or the string is null, the UNKNOWN or UNSPECIFIED fallback is returned.
 */
package com.calravel.rbm.impl;

import com.calravel.commons.serialization.SerializedName;
import com.calravel.rbm.data.Segment;

/**
 * Turn the names the server sends into Segment's enums, through their @SerializedName values.
 */
public final class Converters {

    private Converters() {
    }

    /**
     * The constant whose serialized name equals the value (ignoring case), else the fallback.
     */
    static <E extends Enum<E>> E byName(Class<E> cls, String value, E fallback) {
        if (value == null) return fallback;
        final String trimmed = value.trim();
        for (E constant : cls.getEnumConstants()) {
            try {
                // Enum constants are public fields named after the constant, so getField finds
                // each one; a constant without the annotation can never match.
                SerializedName name = cls.getField(constant.name()).getAnnotation(SerializedName.class);
                if (name != null && name.value().equalsIgnoreCase(trimmed)) {
                    return constant;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }
        return fallback;
    }

    public static class SegmentNavigationConverter {
        public Segment.Navigation deserialize(String value) {
            return byName(Segment.Navigation.class, value, Segment.Navigation.UNKNOWN);
        }
    }

    public static class DisplayMethodConverter {
        public Segment.DisplayMethod deserialize(String value) {
            return byName(Segment.DisplayMethod.class, value, Segment.DisplayMethod.UNSPECIFIED);
        }
    }
}
