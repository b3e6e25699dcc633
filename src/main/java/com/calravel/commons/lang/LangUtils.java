/*
 * Static helpers shared across the code base: null-tolerant comparison and unboxing with zero
 * defaults, parsing that returns null, a default or an absent Optional instead of throwing,
 * precondition checks, factories for the library's own runtime exceptions, emptiness tests, JSON
 * string access, and ways to rethrow checked exceptions without declaring them. The methods are
 * independent of one another except that the error and wtf factories build
 * ApplicationErrorException, and the uncheck and tryIt methods go through throwUnchecked.
 */
package com.calravel.commons.lang;

import com.annimon.stream.function.ThrowableFunction;
import com.annimon.stream.function.ThrowableSupplier;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.calravel.commons.func.Function;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public final class LangUtils {


    /**
     * A typed null to return from lambdas whose result type is Void.
     */
    public static final Void VOID = null;
    public static final String WHAT_A_TERRIBLE_FAILURE = "What a terrible failure!";
    public static final Random RNG = new Random();
    public static final String UTF_8 = "UTF-8";
    public static final String MIMETYPE_TEXT_HTML = "text/html";

    /**
     * Two nulls are equal and null never equals a non-null value; otherwise first's equals
     * decides.
     */
    public static boolean equals(Object first, Object second) {
        if (first == null) {
            return second == null;
        } else {
            return first.equals(second);
        }
    }

    /**
     * Nulls sort first: compare(null, "a") is -1, compare("a", null) is 1, and two nulls give 0.
     */
    public static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }

        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }


    /**
     * A null Boolean counts as false instead of throwing on unboxing.
     */
    public static boolean booleanValue(Boolean bool) {
        return bool != null && bool;
    }

    /**
     * A null Integer maps to 0 instead of throwing NullPointerException on unboxing.
     */
    public static int intValue(Integer integer) {
        return integer == null ? 0 : integer;
    }


    public static long longValue(Long value) {
        return value == null ? 0 : value;
    }

    public static long longValue(Long value, long devaultValue) {
        return value != null ? value : devaultValue;
    }


    public static float floatValue(Float value) {
        return value == null ? 0f : value;
    }

    /**
     * Not quiet: bad input, including null, throws NumberFormatException.
     */
    public static Integer parseInteger(String string) {
        return Integer.parseInt(string);
    }

    /**
     * Null input also returns null, since Long.parseLong reports null as a NumberFormatException.
     */
    public static Long parseLongQuietly(String string) {
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseIntegerQuietly(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int parseIntQuietly(String string, int defaultValue) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses base 16 without a prefix: "ff" gives 255, while "0xff" gives absent.
     */
    public static Optional<Integer> parseHexIntegerQuietly(String string) {
        try {
            return Optional.of(Integer.parseInt(string, 16));
        } catch (NumberFormatException e) {
            return Optional.absent();
        }
    }


    public static Optional<Long> parseHexLongQuietly(String string) {
        try {
            return Optional.of(Long.parseLong(string, 16));
        } catch (NumberFormatException e) {
            return Optional.absent();
        }
    }


    /**
     * Whole numbers print with no decimals, so 3.0 gives "3" and 3.5 stays "3.5"; 1e20 prints all
     * twenty-one digits rather than "1.0E20".
     */
    public static String toStringTrimZeros(double number) {
        return (number == Math.floor(number)) ? String.format("%.0f", number) : Double.toString(number);
    }

    public static String toStringTrimZeros(float number) {
        // The else branch uses Float.toString so 0.1f prints as "0.1" rather than the longer
        // digits of its double widening.
        return ((double) number == Math.floor(number)) ? String.format("%.0f", number) : Float.toString(number);
    }

    /**
     * Throws AssertionError whether or not JVM assertions are enabled.
     */
    public static void assertion(boolean assert_that, String message) {
        if (!assert_that) {
            throw new AssertionError(message);
        }
    }

    /**
     * The message is formatted only when the check fails.
     */
    public static void assertion(boolean assert_that, String format, Object... objects) {
        if (!assert_that) {
            throw new AssertionError(String.format(format, objects));
        }
    }

    /**
     * Signals a bad caller argument with IllegalArgumentException, where assertion signals a
     * broken internal rule.
     */
    public static void require(boolean required, String message) {
        if (!required) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * These factories return the exception rather than throw it, so callers write throw
     * LangUtils.error(...) and a method ending in that line needs no dummy return.
     */
    public static ApplicationErrorException error(String message, Throwable t) {
        return new ApplicationErrorException(message, t);
    }

    public static ApplicationErrorException error(String message) {
        return new ApplicationErrorException(message);
    }

    public static ApplicationErrorException wtf(Throwable t) {
        return new ApplicationErrorException(WHAT_A_TERRIBLE_FAILURE, t);
    }


    public static ApplicationErrorException wtf() {
        return new ApplicationErrorException(WHAT_A_TERRIBLE_FAILURE);
    }

    /**
     * Unlike the other wtf overloads, this one uses the given message instead of the stock text.
     */
    public static ApplicationErrorException wtf(String message) {
        return new ApplicationErrorException(message);
    }

    /**
     * The generic return type lets it stand in any expression, though it always throws.
     */
    public static <T> T error() {
        throw error("error() was called!");
    }

    public static <T> T notImplemented() {
        throw new NotImplementedException();
    }

    public static <T> T notImplemented(String message) {
        throw new NotImplementedException(message);
    }


    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }


    public static boolean isNotEmpty(CharSequence string) {
        return string != null && string.length() > 0;
    }


    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }


    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }

    public static <T> boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(int[] array) {
        return !isEmpty(array);
    }

    public static <T> boolean isEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(long[] array) {
        return !isEmpty(array);
    }

    /**
     * Private, unlike the other isEmpty overloads; the public isNotEmpty(Map) tests the map
     * directly.
     */
    private static boolean isEmpty(Map<?,?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?,?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * clazz is needed because T is erased at runtime; the array is sized to the list, so toArray
     * fills it in place.
     */
    public static <T> T[] toArray(Class<T> clazz, List<T> list) {
        T[] result = (T[]) Array.newInstance(clazz, list.size());
        return list.toArray(result);
    }

    public static <T> List<T> listOrEmpty(List<T> list) {
        // Uses the value overload of check, so a null list becomes a shared immutable empty list.
        return check(list, Collections.<T>emptyList());
    }


    /**
     * The supplier is called only when nullable is null.
     */
    public static <T> T check(T nullable, Supplier<T> value) {
        return nullable == null ? value.get()
                : nullable;
    }

    /**
     * isNull is true for a missing key or a JSON null; without it, org.json's optString turns a
     * JSON null into the text "null".
     */
    public static String optString(JSONObject o, String key, String fallback) {
        return o.isNull(key) ? fallback : o.optString(key, fallback);
    }

    public static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }


    /**
     * Guava's memoize calls the supplier on the first get only, and later calls return the cached
     * value.
     */
    public static <T> Supplier<T> lazy(Supplier<T> supplier) {
        return Suppliers.memoize(supplier);
    }


    /**
     * The cast is unchecked because of erasure, so T can be inferred as an unchecked type at the
     * call site and a checked exception escapes without a throws clause. R lets the call stand in
     * a return statement.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable, R> R throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    public static <T> com.annimon.stream.function.Supplier<T> uncheck(com.annimon.stream.function.ThrowableSupplier<? extends T, ? extends Exception> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (Exception e) {
                return LangUtils.throwUnchecked(e);
            }
        };
    }


    /**
     * Runtime exceptions are rethrown as they are; any other Throwable, checked ones included, is
     * rethrown unchanged through throwUnchecked.
     */
    public static <T> com.calravel.commons.func.Function<T, ?> uncheck(ThrowableFunction<T, ?, ?> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable throwable) {
                return LangUtils.throwUnchecked(throwable);
            }
        };
    }


    /**
     * Runs the supplier at once, whereas uncheck returns a wrapper that runs it later.
     */
    public static <T> T tryIt(ThrowableSupplier<? extends T, ? extends Exception> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return LangUtils.throwUnchecked(e);
        }
    }

    /**
     * Null becomes an empty list; otherwise it returns a read-only view, so later changes to in
     * still show through.
     */
    public static <T> List<T> immutable(List<T> in) {
        return in == null ? Collections.<T>emptyList() : Collections.unmodifiableList(in);
    }

    public static <T> T check(T nullable, T defaultValue) {
        return nullable == null ? defaultValue
                : nullable;
    }


    /**
     * Uses comparisons rather than subtraction, so compare(Integer.MIN_VALUE, 1) gives -1 instead
     * of overflowing.
     */
    public static int compare(int z1, int z2) {
        return  z1 < z2 ? -1: z1 == z2 ? 0:1;
    }

    public static class NotImplementedException extends RuntimeException {

        public NotImplementedException(String message) {
            super(message);
        }

        public NotImplementedException() {
            this("Not implemented");
        }
    }

    public static class ApplicationErrorException extends RuntimeException {

        public ApplicationErrorException(String message) {
            super(message);
        }

        public ApplicationErrorException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Shifting left by 10 multiplies by 1024: KB(4) is 4096 and MB(2) is 2097152. MB(2048)
     * overflows to a negative value.
     */
    public static final class units {
        public static int KB(int n) {
            return n << 10;
        }

        public static int MB(int n) {
            return n << 20;
        }
    }
}
