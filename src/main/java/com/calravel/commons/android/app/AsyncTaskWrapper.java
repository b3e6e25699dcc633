/*
 * Gives a background view of any interface through a java.lang.reflect.Proxy. request builds a
 * fresh proxy for each listener. The handler hands each interface call to the shared thread pool.
 * There run invokes the same method on the wrapped target by reflection and posts the outcome to
 * the main handler. defaultValue supplies the value the proxy call itself returns.
 */
package com.calravel.commons.android.app;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an implementation of interface I: each call on a requested proxy runs the same method of
 * the target on the thread pool, and its return value (or what it threw) goes to the listener on
 * the main thread. The proxy call itself returns null, or zero/false for primitive types.
 */
public class AsyncTaskWrapper<I> implements AsyncWrapper<I> {

    /**
     * Bound to the main looper, so both listener callbacks run on the main thread whatever thread
     * made the proxy call.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Class<I> mIface;
    private final I mTarget;

    public AsyncTaskWrapper(Class<I> iface, I target) {
        mIface = iface;
        mTarget = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public I request(final RequestListener<?> listener) {
        // Every method's return value reaches this one listener as a plain Object, whatever type
        // the listener was declared with.
        final RequestListener<Object> l = (RequestListener<Object>) listener;
        return (I) Proxy.newProxyInstance(mIface.getClassLoader(), new Class<?>[]{mIface}, (proxy, method, args) -> {
            // Calls declared by Object are answered on the proxy and never queued: equals is
            // identity, hashCode the identity hash, and toString, the only other Object method a
            // proxy forwards, names the target.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Async(" + mTarget + ")";
                }
            }
            // Each call is its own pool task, so two calls made in a row may run, and report, in
            // either order.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> run(method, args, l));
            return defaultValue(method.getReturnType());
        });
    }

    private void run(Method method, Object[] args, RequestListener<Object> listener) {
        try {
            final Object result = method.invoke(mTarget, args);
            MAIN.post(() -> listener.onRequestSuccess(result));
        } catch (Throwable t) {
            // Method.invoke wraps what the target threw in InvocationTargetException; unwrapping
            // it lets the listener see the target's own exception, while reflection errors are
            // passed on as they are.
            final Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            final RequestException error = new RequestException(cause);
            MAIN.post(() -> listener.onRequestFailure(error));
        }
    }

    /**
     * The proxy must return a value its method's return type can take, because a null returned for
     * a primitive would throw when unboxed; for example a method returning int gets 0, and one
     * returning String gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Only int is left at this point, since every other primitive type is tested above.
        return 0;
    }
}
