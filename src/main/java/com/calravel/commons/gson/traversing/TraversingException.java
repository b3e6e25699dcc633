/*
 * Exception for a failed lookup along a path, keeping the path and the failing step as source and
 * building a readable message from both.
 */
package com.calravel.commons.gson.traversing;

import com.annimon.stream.Optional;

public class TraversingException extends Exception {
    private final String mPath;
    private final Object mSource;

    TraversingException(Throwable t, String path, Object source) {
        super(msg(path, source), t);
        mPath = path;
        mSource = source;
    }

    public String getPath() {
        return mPath;
    }

    public Object getSource() {
        return mSource;
    }

    /**
     * With no source: Error getting "a.b". An Integer source 3 gives Applying array operator [3]
     * on "a.b"; any other source x gives No such element "x" at "a.b".
     */
    private static String msg(String path, Object source) {
       return Optional.ofNullable(source)
               .map(s -> msgSource(s))
               .orElse("Error getting ")  + "\"" + path + "\"";
    }

    private static String msgSource( Object source) {
        return source instanceof Integer?
                "Applying array operator [" + source + "] on ":
                "No such element \"" + source + "\" at ";
    }
}
