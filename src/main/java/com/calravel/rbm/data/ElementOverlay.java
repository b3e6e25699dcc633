package com.calravel.rbm.data;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "element-overlay" xml node: a value a station layout puts over one property of its items.
 * Type "Thumbnail" replaces the image, "SelectNavigation" the screen an item opens and
 * "SelectDisplayMethod" how it opens. Without forceOverride the value is used only where the
 * item has none of its own.
 */
@Root(name = "element-overlay", strict = false)
public class ElementOverlay implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ElementOverlay NO_OVERLAY = new ElementOverlay();

    @Element(name = "type", required = false)
    public String type;
    @Element(name = "value", required = false)
    public String value;
    @Element(name = "force-override", required = false)
    public boolean forceOverride;

    public boolean isTypeThumbnail() {
        return "Thumbnail".equalsIgnoreCase(type);
    }

    public boolean isTypeSelectNavigation() {
        return "SelectNavigation".equalsIgnoreCase(type);
    }

    public boolean isTypeSelectDisplayMathod() {
        return "SelectDisplayMethod".equalsIgnoreCase(type);
    }

    /**
     * The overlay value when it is forced or the image is empty, else the image.
     */
    public String resolve(String image) {
        if (value == null) return image;
        return forceOverride || image == null || image.isEmpty() ? value : image;
    }

    /**
     * The converted overlay value when it is forced or useOverlay accepts the current value, else
     * the current value.
     */
    public <T> T resolve(T current, Predicate<T> useOverlay, Function<String, T> convert) {
        if (value == null) return current;
        return forceOverride || useOverlay.test(current) ? convert.apply(value) : current;
    }
}
