package com.calravel.rbm.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "errors" xml node: the messages of a rejected request, one "error" element each.
 */
@Root(name = "errors", strict = false)
public class Errors {
    @ElementList(entry = "error", inline = true, required = false)
    private List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }

    /**
     * True when one of the messages contains the given text.
     */
    public boolean contains(String msg) {
        if (errors == null || msg == null) return false;
        for (String error : errors) {
            if (error != null && error.contains(msg)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(errors);
    }
}
